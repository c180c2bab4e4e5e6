/*
 * Draws the input onto a new RGB_565 bitmap, then paints the blend bitmap over it with the given
 * Porter-Duff mode and returns the result as a new AndroidImage. When the sizes differ, the blend
 * is rescaled to the input's size first.
 */
package es.galdetra.gifmaker.filtering.filters;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import es.galdetra.gifmaker.filtering.core.AndroidImage;

public class PolaroidFilter implements IAndroidFilter {

	Bitmap blend;
	PorterDuff.Mode mode;
	
	public PolaroidFilter(Bitmap _blend, PorterDuff.Mode _mode) {
		blend = _blend;
		mode = _mode;
	}
	
	@Override
	public AndroidImage process(AndroidImage imageIn) {

		if (imageIn.getHeight() != blend.getHeight() 
				|| imageIn.getWidth() != blend.getWidth())
		{
			// The scaled copy replaces the field, so later inputs of the same size reuse it.
			blend = Bitmap.createScaledBitmap(blend, imageIn.getWidth(), imageIn.getHeight(), true);
		}
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(mode));
		// With the blend matched to the input size, CLAMP maps it pixel for pixel onto the
		// rectangle.
		p.setShader(new BitmapShader(blend, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // RGB_565 stores no alpha channel.
        Bitmap result = Bitmap.createBitmap(imageIn.getWidth(), imageIn.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas();
        c.setBitmap(result);
        c.drawBitmap(imageIn.getImage(), 0, 0, null);
        // The rectangle covers the whole canvas, and the xfermode combines the shader's blend
        // pixels with the input already drawn there.
        c.drawRect(0, 0, imageIn.getWidth(), imageIn.getHeight(), p);
        return new AndroidImage(result);
	}

}
