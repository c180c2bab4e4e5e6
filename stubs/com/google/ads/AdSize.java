// Stand-in for the ad library: the size of an ad banner.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
