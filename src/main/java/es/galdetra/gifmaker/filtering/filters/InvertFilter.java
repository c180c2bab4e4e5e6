/*
 * Inverts an image in place and returns the same object: each pixel's red, green and blue become
 * 255 minus themselves.
 */
package es.galdetra.gifmaker.filtering.filters;

import es.galdetra.gifmaker.filtering.core.AndroidImage;

/**
 * The negative: every component becomes 255 minus itself. Works in place.
 */
public class InvertFilter implements IAndroidFilter {

	@Override
	public AndroidImage process(AndroidImage imageIn) {
		for (int x = 0; x < imageIn.getWidth(); ++x)
		{
			for (int y = 0; y < imageIn.getHeight(); ++y)
			{
				// Each pixel is read just before it is written and no other pixel is read, so the
				// loop order does not matter.
				imageIn.setPixelColour(x, y, 255 - imageIn.getRComponent(x, y),
						255 - imageIn.getGComponent(x, y), 255 - imageIn.getBComponent(x, y));
			}
		}
		return imageIn;
	}

}
