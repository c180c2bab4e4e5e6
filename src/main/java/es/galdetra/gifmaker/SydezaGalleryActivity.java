/*
 * Lists every .gif file in the scratch directory on external storage as thumbnails, three per
 * table row, and opens the tapped one in SydezaViewActivity with its path as an intent extra. The
 * table is emptied and rebuilt on each onResume, so files added or deleted elsewhere show up on
 * return. onPause strips the views and detaches background drawable callbacks. Thumbnail size
 * comes from the screen width, or is fixed when GifMakerActivity recorded in landscape.
 */
package es.galdetra.gifmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.util.ArrayList;

public class SydezaGalleryActivity extends Activity implements View.OnClickListener {

    /**
     * A thumbnail that remembers its file path; the bitmap is scaled to the activity's width and
     * height, so those must be set before any item is created, as onResume does.
     */
    class ClickableItem extends FrameLayout {
    	String filepath;
    	ImageView imageView;
    	public ClickableItem(Context context, Bitmap bmp, String path) {
    		super(context);    
    		filepath=path;
    		imageView=new ImageView(context);
			imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, width, height, true));
		    addView(imageView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
       	}   	
    	public String getPath() {
			return filepath;
		}
    } 
	
	/**
	 * Number of items already in lastrow before an add; when it is 2, the item just added is the
	 * row's third and a new row is started.
	 */
	private int num_items_per_row=0;
	private int num_items=0;				
	private int width, height;
	private TableLayout img_layout;
	private TableRow lastrow;
	private TableRow.LayoutParams row_params;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gif_gallery);				
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    // Runs on every pause; onResume rebuilds the whole table anyway.
	    unbindDrawables(findViewById(R.id.gifgallery_tableLayout));
		System.gc();    
	}
	
	/**
	 * Depth first: each child is cleared before its parent removes all of its children.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) 
	    	view.getBackground().setCallback(null);	    
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
	            unbindDrawables(((ViewGroup) view).getChildAt(i));	        
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
        ApplicationUtils.getAnalyticsTracker().trackPageView("/SydezaGalleryActivity");
		
		// Start from an empty table with one fresh row, whatever was shown before.
		num_items_per_row=0;
		lastrow=null;
		if(img_layout!=null) {
			img_layout.removeAllViews();
			img_layout = null;
		}
		img_layout = (TableLayout)findViewById(R.id.gifgallery_tableLayout);
		img_layout.removeAllViews();
		
		lastrow =  new TableRow(this);
		img_layout.addView(lastrow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    row_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
	    row_params.setMargins(1, 1, 1, 1);  	
	    row_params.gravity = Gravity.CENTER_HORIZONTAL;
	    // Portrait size, e.g. a 480 px wide screen gives width 156 and height (int)(1.333*156) =
	    // 207; a landscape recording uses a fixed 220 by 137 instead.
	    width = (this.getResources().getDisplayMetrics().widthPixels-10)/3;
	    height= (int)((1.333f)*width);
	    if(GifMakerActivity.orientationDuringRec==Configuration.ORIENTATION_LANDSCAPE) {
		    width = 220;
		    height = 137;		    	
	    }	
	    // The same params object serves every thumbnail.
	    row_params.height = height;
	    row_params.width = width;

	    ArrayList<String> files= getAllGifagrams();
	    for(String filepath : files) 
	    	addNewGifToList(filepath);			
		}
	
	ArrayList<String> getAllGifagrams() {
		ArrayList<String> data= new ArrayList<String>();		
		try {
			// listFiles returns null when the directory is missing; the loop then throws, and the
			// caught exception leaves an empty list.
			File[] files = (new File(Environment.getExternalStorageDirectory().getAbsolutePath()+GifMakerActivity.scratchDirectoryName)).listFiles();
			for (File file : files) { 
				if (!file.isDirectory()) { 
					// Only files whose extension ApplicationUtils.extension reports as exactly
					// "gif" are kept.
					if(ApplicationUtils.extension(file.getAbsolutePath()).contentEquals("gif"))
						data.add(file.getAbsolutePath());
				}
			}
		} catch(Exception e) {;}			
		return data; 						
	}
	
	void addNewGifToList(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at half width and height, a quarter of the pixels, before the image is scaled to
		// thumbnail size.
		options.inSampleSize = 2;
		Bitmap bmp=BitmapFactory.decodeFile(path, options);
		// Files that do not decode are skipped and leave the row count unchanged.
		if(bmp != null ) {
			ClickableItem image=new ClickableItem(this,bmp,path);
			image.setBackgroundResource(R.drawable.imageview_background); 
			image.setPadding(5, 5, 5, 5);
			image.setClickable(true);
			image.setFocusable(true);
			image.setOnClickListener(this);
			lastrow.addView(image, row_params);		   
		    // Trace: for the first two items the count just rises from 0 to 1 to 2; on the third
		    // it is 2, so it resets and an empty row is appended for the next thumbnail.
		    if(num_items_per_row>= 2) {
		    	num_items_per_row = 0;
		    	lastrow = new TableRow(this);
		    	img_layout.addView(lastrow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		    } else
		    	num_items_per_row++;
		    num_items++;
		}	
	}

	@Override
	public void onClick(View v) {
		// Load the viewer
		ClickableItem item= (ClickableItem)v;
        // The cast holds because only ClickableItems register this listener.
        Intent myIntent = new Intent(this, SydezaViewActivity.class);
        // This key must match the one read in SydezaViewActivity.
        myIntent.putExtra("es.galdetra.sydeza.extras.path", item.getPath());
        startActivity(myIntent);
	}	

}
