package es.galdetra.gifmaker.filtering.core;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Pixels of a bitmap for the filters. It works on its own mutable copy, in the bitmap's config,
 * so the caller's bitmap is left untouched.
 */
public class AndroidImage {

	private final Bitmap image;
	private final int width;
	private final int height;
	private final int[] pixels;

	public AndroidImage(Bitmap bitmap) {
		image = bitmap.copy(bitmap.getConfig(), true);
		width = image.getWidth();
		height = image.getHeight();
		pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRComponent(int x, int y) {
		return Color.red(pixels[y * width + x]);
	}

	public int getGComponent(int x, int y) {
		return Color.green(pixels[y * width + x]);
	}

	public int getBComponent(int x, int y) {
		return Color.blue(pixels[y * width + x]);
	}

	public void setPixelColour(int x, int y, int r, int g, int b) {
		pixels[y * width + x] = Color.rgb(r, g, b);
	}

	/** The image with every pixel set so far. */
	public Bitmap getImage() {
		image.setPixels(pixels, 0, width, 0, 0, width, height);
		return image;
	}
}
