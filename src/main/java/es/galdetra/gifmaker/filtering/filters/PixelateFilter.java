/*
 * Pixelates an image in place by walking square blocks of pixelSize from the top-left corner,
 * summing each block's components and painting the whole block with their average.
 */
package es.galdetra.gifmaker.filtering.filters;

import es.galdetra.gifmaker.filtering.core.AndroidImage;

/**
 * Blocks of pixelSize x pixelSize pixels, each in the average colour of its pixels. Works in
 * place.
 */
public class PixelateFilter implements IAndroidFilter {

	/**
	 * With size 1 every block is one pixel, so the image comes back unchanged.
	 */
	private int pixelSize = 1;

	public void setPixelSize(int size) {
		pixelSize = size;
	}

	@Override
	public AndroidImage process(AndroidImage imageIn) {
		int width = imageIn.getWidth();
		int height = imageIn.getHeight();
		for (int bx = 0; bx < width; bx += pixelSize)
		{
			for (int by = 0; by < height; by += pixelSize)
			{
				// Blocks on the right and bottom edges are clipped; width 10 and size 4 give
				// blocks starting at 0, 4 and 8, the last only 2 wide.
				int xEnd = Math.min(bx + pixelSize, width);
				int yEnd = Math.min(by + pixelSize, height);
				int r = 0, g = 0, b = 0;
				for (int x = bx; x < xEnd; ++x)
				{
					for (int y = by; y < yEnd; ++y)
					{
						r += imageIn.getRComponent(x, y);
						g += imageIn.getGComponent(x, y);
						b += imageIn.getBComponent(x, y);
					}
				}
				// The clipped block's area, so edge blocks average over their real pixel count.
				int count = (xEnd - bx) * (yEnd - by);
				for (int x = bx; x < xEnd; ++x)
				{
					for (int y = by; y < yEnd; ++y)
					{
						imageIn.setPixelColour(x, y, r / count, g / count, b / count);
					}
				}
			}
		}
		return imageIn;
	}

}
