package es.galdetra.gifmaker.filtering.filters;

import es.galdetra.gifmaker.filtering.core.AndroidImage;

/**
 * The Paper effect: dark edges on white. The edge is the grey difference to the right and lower
 * neighbours; flat areas turn white. Works in place, reading only pixels not yet written.
 */
public class EdgeFilter implements IAndroidFilter {

	@Override
	public AndroidImage process(AndroidImage imageIn) {
		int width = imageIn.getWidth();
		int height = imageIn.getHeight();
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				int grey = grey(imageIn, x, y);
				int edge = Math.abs(grey - grey(imageIn, Math.min(x + 1, width - 1), y))
						+ Math.abs(grey - grey(imageIn, x, Math.min(y + 1, height - 1)));
				int paper = Math.max(0, 255 - 2 * edge);
				imageIn.setPixelColour(x, y, paper, paper, paper);
			}
		}
		return imageIn;
	}

	private static int grey(AndroidImage image, int x, int y) {
		return (image.getRComponent(x, y) * 30 + image.getGComponent(x, y) * 59
				+ image.getBComponent(x, y) * 11) / 100;
	}

}
