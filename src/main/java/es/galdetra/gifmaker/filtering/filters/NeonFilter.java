package es.galdetra.gifmaker.filtering.filters;

import es.galdetra.gifmaker.filtering.core.AndroidImage;

/**
 * Bright edges on black: each component becomes its own difference to the right and lower
 * neighbours, doubled; flat areas turn black. Works in place, reading only pixels not yet
 * written.
 */
public class NeonFilter implements IAndroidFilter {

	@Override
	public AndroidImage process(AndroidImage imageIn) {
		int width = imageIn.getWidth();
		int height = imageIn.getHeight();
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				int right = Math.min(x + 1, width - 1);
				int down = Math.min(y + 1, height - 1);
				int r = imageIn.getRComponent(x, y);
				int g = imageIn.getGComponent(x, y);
				int b = imageIn.getBComponent(x, y);
				r = Math.abs(r - imageIn.getRComponent(right, y)) + Math.abs(r - imageIn.getRComponent(x, down));
				g = Math.abs(g - imageIn.getGComponent(right, y)) + Math.abs(g - imageIn.getGComponent(x, down));
				b = Math.abs(b - imageIn.getBComponent(right, y)) + Math.abs(b - imageIn.getBComponent(x, down));
				imageIn.setPixelColour(x, y, Math.min(255, 2 * r), Math.min(255, 2 * g), Math.min(255, 2 * b));
			}
		}
		return imageIn;
	}

}
