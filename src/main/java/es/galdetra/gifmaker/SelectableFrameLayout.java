/*
 * A tile that stacks a full-size ImageView and an optional 40×40 px badge showing a one-based
 * order number, and also keeps an image id, a selection flag and a filename. setImageBitmap and
 * setOrder build their child views with the context stored by the constructor, which
 * surfaceDestroyed sets to null.
 */
package es.galdetra.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SelectableFrameLayout extends FrameLayout {


	private int imageId;
	private Bitmap largeBitmap;
	private boolean isSelected = false;
	private String filename;
	private int order;
	private TextView textView;
	private ImageView imageView;

	public String getImageFilename() {
		return filename;
	}
	public void setFilename(String _filename) {
		filename = _filename;
	}

	Context _context;
	public SelectableFrameLayout(Context context) {
		super(context);

		_context = context;
		setBackgroundResource(R.drawable.imageview_background);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		_context = null;
	}

	public void setImageBitmap(Bitmap bm)
	{
		// Each call adds another ImageView without removing the previous one, and setColorFilter
		// reaches only the most recent one.
		imageView = new ImageView(_context);
		imageView.setImageBitmap(bm);
		addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void setOrder(int number)
	{
		// Drops any existing badge first so that one number label is shown.
		removeOrder();
		order = number;

		textView = new TextView(_context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
		// order is zero-based, so number 0 is shown as "1".
		textView.setText("" + (number+1));
		int color = Color.argb(100,0,0,0);
		textView.setBackgroundColor(color);
		
		color = Color.argb(255,200,200,200);
		textView.setTextColor(color);
		textView.setGravity(Gravity.CENTER);
		
		// Added after the image, so the badge is drawn on top of it.
		addView(textView, 40, 40);
	}

	public int getOrder()
	{
		return order;
	}
	public void removeOrder()
	{
		if (textView != null)
		{
			removeView(textView);
		}
		// -1 marks the tile as having no order.
		order = -1;
	}

	public void setImageId(int id)
	{
		imageId = id;	
	}

	public int getImageId()
	{
		return imageId;
	}

	public void setImageSelected(boolean state)
	{
		isSelected = state;
	}

	public boolean getImageSelected()
	{
		return isSelected;
	}

	public void setColorFilter(int c)
	{
		// Has no effect until setImageBitmap has created the image view.
		if (imageView != null) imageView.setColorFilter(c);
	}

}
