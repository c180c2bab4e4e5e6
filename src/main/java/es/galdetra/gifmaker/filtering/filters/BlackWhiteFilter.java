/*
 * Turns the image grey in place, writing one weighted value to all three channels of each pixel
 * and returning the same object.
 */
package es.galdetra.gifmaker.filtering.filters;

import es.galdetra.gifmaker.filtering.core.AndroidImage;

public class BlackWhiteFilter implements IAndroidFilter {

	@Override
	public AndroidImage process(AndroidImage imageIn) {

		for (int x = 0; x < imageIn.getWidth(); ++x)
		{
			for (int y = 0; y < imageIn.getHeight(); ++y)
			{
				int r = imageIn.getRComponent(x, y);
				int g = imageIn.getGComponent(x, y);
				int b = imageIn.getBComponent(x, y);

				// luminance-weighted grey value
				int grey = (int) (r * 0.30 + g * 0.59 + b * 0.11);
				// For r=100, g=200 and b=50 the grey is 30+118+5.5=153.5, which the int cast
				// truncates to 153.
				imageIn.setPixelColour(x, y, grey, grey, grey);
			}
		}

		return imageIn;
	}

}
