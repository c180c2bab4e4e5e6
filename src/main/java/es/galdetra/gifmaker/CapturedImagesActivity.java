/*
 * Shows the frames recorded by GifMakerActivity in a three-column grid and lets the user pick
 * which ones go into the animation, and in what order. The grid is built from the static
 * GifMakerActivity.capturedImagesFilenames list. Each tap toggles an Item in or out of
 * selectedItems, whose list order is the frame order and is renumbered after every change. The
 * buttons select all or none, pull one more picture from the gallery (saved as a new rec_temp JPEG
 * and added to both lists), hand the selected filenames to AnimationPreviewActivity through its
 * static field, or empty the shared lists and close. Growing the selection past six frames, or
 * launching the gallery picker a third time, goes on only when ApplicationUtils.checkForProVersion
 * returns true.
 */
package es.galdetra.gifmaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class CapturedImagesActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * One Item per captured file, in the same order as the grid, so the position passed to
	 * onItemClick indexes straight into it.
	 */
	private ArrayList<Item> valuesArray;
	/**
	 * Chosen items in the order they were picked; an item's index here is the order number it
	 * shows.
	 */
	private ArrayList<Item> selectedItems;
	private ImagesArrayAdapter adapter;
	private GridView grid;
	/**
	 * Kept equal to selectedItems.size() by every branch that changes the selection, so it is also
	 * the index the next picked item receives.
	 */
	private int numSelected=0;
	/**
	 * Counts launches of the gallery picker, whether or not a picture comes back.
	 */
	private int numGalleryImagesAdded=0;
	
	/**
	 * One grid cell's file plus its selection state; order stays -1 while the item is not
	 * selected.
	 */
	public class Item {
		
	    private String filename;
	    private int order;
	    private boolean isSelected;

		public Item(String filename) {
			this.filename= filename; 
			this.order= -1;
			this.isSelected=false;
		}
		
		public String getFilename() {			
			return filename;
		}
		
		public int getOrder() {			
			return order;
		}
		
		public void setOrder(int order) {			
			this. order= order;
		}
			
		public void setImageSelected(boolean state) {		
			isSelected=state;
		}
		
		public boolean getImageSelected() {		
			return isSelected;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.captured_images);
		if(!ApplicationUtils.isProVersion)
			loadAdsView();
		
		// Prepare the data layers
		valuesArray = new ArrayList<Item>();
		// Fill the values array from the filenames
		for(String value : GifMakerActivity.capturedImagesFilenames) {
			Item item = new Item(value);			
			valuesArray.add(item);
		}
		
		// Hook to the grid
		grid = (GridView)findViewById(R.id.gridViewCapturedItems);
		grid.setOnItemClickListener(this);		
		// Three columns share the screen width less ten pixels, e.g. a 480 px wide screen gives
		// (480-10)/3 = 156 px per column.
		int size= (this.getResources().getDisplayMetrics().widthPixels-10)/3;		
		adapter = new ImagesArrayAdapter(this, valuesArray, size);
		grid.setAdapter(adapter);
		grid.setColumnWidth(size);
		grid.setNumColumns(3);
		
		// Placeholder for the selected items
		selectedItems= new ArrayList<Item>();
		
		// Load buttons
		ImageView image= (ImageView) findViewById(R.id.buttonPreview);
		image.setOnClickListener(this);	
		image= (ImageView) findViewById(R.id.buttonSelectAll);
		image.setOnClickListener(this);	
		image= (ImageView) findViewById(R.id.buttonSelectNone);
		image.setOnClickListener(this);	
		image= (ImageView) findViewById(R.id.buttonBackActivity);
		image.setOnClickListener(this);		
		image= (ImageView) findViewById(R.id.buttonAddImage);
		image.setOnClickListener(this);	

	}
	
	/**
	 * Pins an ad banner to the top of the imageListView layout and requests an ad right away.
	 */
	AdView loadAdsView() {
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.imageListView);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);        
	    layout.addView(adView, params);
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);	
	    return adView;
	}
	
	@Override
	protected void onPause() {
		super.onPause();						
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		// Change the color of the clicked image to visually differentiate the selection
		SelectableFrameLayout imageview = ( SelectableFrameLayout ) view ;
		Item item=valuesArray.get(position);
		// Deselect: clears the tint and number and drops the item from the selection; the
		// renumbering below closes the gap it leaves.
		if(item.getImageSelected()==true) {
			imageview.setColorFilter( Color.argb( 0, 0, 0, 0) );
			imageview.removeOrder();
			item.setOrder(-1);
			selectedItems.remove(item);
			numSelected--;
		}
		else {		
			// With six frames already selected, the item is added only if checkForProVersion
			// returns true.
			if(numSelected >= 6) {
				if(!ApplicationUtils.checkForProVersion(true,this, getString(R.string.feature_frames_limit)))
					return;
			}
			imageview.setColorFilter( Color.argb( 60, 60, 60, 255) );
			// numSelected is still the size before the add, so with two selected the new item gets
			// order 2, the next free slot.
			imageview.setOrder(numSelected);
			item.setOrder(numSelected);			
			selectedItems.add(item);
			numSelected++;
		}
		
		// Update order numbers
		updateDisplayNumbers();
		// The flag flips only here, after both branches have read the old state.
		item.setImageSelected(!item.getImageSelected()); 		
	}
	
    /**
     * Gives each selected item its list index as its order, e.g. deselecting the middle of orders
     * 0, 1, 2 leaves 0, 1; invalidateViews redraws the cells so they show the new numbers.
     */
    public void updateDisplayNumbers() {
    	int order=0;
    	for(Item item:selectedItems) {
    		item.setOrder(order++);
    	}	
    	grid.invalidateViews();
    }
    
    /**
     * Resets only the items still in selectedItems, so callers must run it before clearing that
     * list.
     */
    public void clearOrder() {    
    	for(Item item:selectedItems) {
    		item.setOrder(-1); 
    		item.setImageSelected(false);
    	}
    }
	
	/**
	 * Filenames come out in selection order, which is the frame order the preview receives.
	 */
	ArrayList<String> getSelectedFilenames() {
		ArrayList<String> selectedFilenames= new ArrayList<String>();
	
		for(Item item:selectedItems)
			selectedFilenames.add(item.getFilename());
		
		return selectedFilenames;
	}

	/**
	 * The image picked in the gallery joins the grid, saved as the next rec_tempN.jpg at the size
	 * of the first frame, since the GIF encoder takes every frame at that size.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the gallery picker started from onClick; a cancelled pick changes
		// nothing.
		if (requestCode != 1 || resultCode != RESULT_OK) return;
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap picked = BitmapFactory.decodeStream(in);
			in.close();
			// The first frame sets the size; with no frames yet the picture keeps its own size.
			if (!valuesArray.isEmpty()) {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				// Reads only the first frame's width and height, without decoding its pixels.
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(valuesArray.get(0).getFilename(), bounds);
				picked = Bitmap.createScaledBitmap(picked, bounds.outWidth, bounds.outHeight, true);
			}
			// The current count is the next free index, e.g. with five captures the file is
			// rec_temp5.jpg; the count is raised only after saving.
			String filename = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ GifMakerActivity.scratchDirectoryName + "/rec_temp" + GifMakerActivity.numCapturedImages + ".jpg";
			FileOutputStream out = new FileOutputStream(filename);
			picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			GifMakerActivity.capturedImagesFilenames.add(filename);
			GifMakerActivity.numCapturedImages++;
			// Both the shared list and valuesArray get the new file, keeping grid positions
			// aligned with the shared filenames.
			valuesArray.add(new Item(filename));
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View arg0) {
		if(arg0.getId() == R.id.buttonPreview) {	
			// Go to the anim preview activity			
			ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "ButtonPreview", "button", 4);
			// The list is handed over through a static field, so it must be set before the preview
			// starts.
			AnimationPreviewActivity.selectedImages= getSelectedFilenames();
			Intent myIntent = new Intent(getApplicationContext(), AnimationPreviewActivity.class);
			startActivity(myIntent);
		} 
		else if(arg0.getId() == R.id.buttonBackActivity) {
			// Discard all the captured images
			ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "ButtonBackActivity", "button", 5);
			GifMakerActivity.capturedImages.clear();
			GifMakerActivity.capturedImagesFilenames.clear();
			finish();
		} 
		else if(arg0.getId() == R.id.buttonSelectAll) {			
			ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "ButtonSelectAll", "button", 1);
			// The limit test here looks at how many items were selected before this click.
			if(selectedItems.size()>= 6) {
				if(!ApplicationUtils.checkForProVersion(true,this, getString(R.string.feature_frames_limit)))
					return;
			}
			// The selection is rebuilt from scratch in grid order, so orders run from 0 to n-1 and
			// match grid positions.
			numSelected=0;
			clearOrder();				
			selectedItems.clear();
			for(Item value : valuesArray) {				
				value.setImageSelected(true);
				selectedItems.add(value);
				numSelected++;
			}
			updateDisplayNumbers();
			
			// Force the grid to redraw the view
            adapter.notifyDataSetChanged();
            // Setting the adapter again makes the grid recreate its cells from the adapter.
            grid.setAdapter(adapter);
			grid.invalidateViews();
		} 
		else if(arg0.getId() == R.id.buttonSelectNone) {
			ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "ButtonSelectNone", "button", 2);
			numSelected=0;
			// Reset the items before dropping them from the selection
			clearOrder();
			selectedItems.clear();
			// Force the grid to redraw the view
            adapter.notifyDataSetChanged();
            grid.setAdapter(adapter);
			grid.invalidateViews();
		} 
		else if(arg0.getId()== R.id.buttonAddImage) {	
			ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "ButtonAddImage", "button", 3);			
			// Opening the picker is checked against two limits: six selected frames and two
			// gallery pictures.
			if(numSelected>= 6) {
				if(!ApplicationUtils.checkForProVersion(true,this, getString(R.string.feature_frames_limit)))
					return;
			}

			if(numGalleryImagesAdded>=2) {
				if(!ApplicationUtils.checkForProVersion(true,this, getString(R.string.feature_add_image_limit)))
					return;
			}
				
		    Intent intent = new Intent();
		    intent.setType("image/*");
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    // Request code 1 is the value onActivityResult checks for.
		    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture_label)), 1);
		    numGalleryImagesAdded++;
		} 
	}

}
