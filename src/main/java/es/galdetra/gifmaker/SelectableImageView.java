/*
 * An ImageView that carries an image id, a selection flag and a separately held large bitmap, each
 * only stored and returned.
 */
package es.galdetra.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class SelectableImageView extends ImageView {


	private int imageId;
	private Bitmap largeBitmap;
	private boolean isSelected = false;
	
	public SelectableImageView (Context context)
	{
		super(context);
	}
	
	public void setImageId(int id)
	{
		imageId = id;	
	}
	
	public int getImageId()
	{
		return imageId;
	}
	
	public void setLargeBitmap(Bitmap b)
	{
		// Kept apart from the displayed bitmap, so setting it does not change what is shown.
		largeBitmap = b;	
	}
	
	public Bitmap getLargeBitmap()
	{
		return largeBitmap;
	}
	
	public void setImageSelected(boolean state)
	{
		isSelected = state;	
	}
	
	public boolean getImageSelected()
	{
		return isSelected;
	}
	
}
