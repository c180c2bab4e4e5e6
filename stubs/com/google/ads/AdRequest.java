// Stand-in for the ad library: a request for an ad, which asks for nothing.
package com.google.ads;

public class AdRequest {
}
