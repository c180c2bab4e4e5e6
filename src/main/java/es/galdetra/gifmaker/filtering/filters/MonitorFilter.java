package es.galdetra.gifmaker.filtering.filters;

import es.galdetra.gifmaker.filtering.core.AndroidImage;

/**
 * A screen look: every other row is a dark scan line at a quarter of its brightness. Works in
 * place.
 */
public class MonitorFilter implements IAndroidFilter {

	@Override
	public AndroidImage process(AndroidImage imageIn) {
		for (int y = 1; y < imageIn.getHeight(); y += 2)
		{
			for (int x = 0; x < imageIn.getWidth(); ++x)
			{
				imageIn.setPixelColour(x, y, imageIn.getRComponent(x, y) / 4,
						imageIn.getGComponent(x, y) / 4, imageIn.getBComponent(x, y) / 4);
			}
		}
		return imageIn;
	}

}
