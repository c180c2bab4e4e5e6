/*
 * Shows the image files listed in selectedImages as a looping frame animation, lets the user
 * quarter-turn it, pick an effect filter and set the frame delay, then exports it to external
 * storage as a GIF through native code and shares the file. updateAnimation is the central step:
 * it rebuilds the AnimationDrawable from the cached processedImages, or decodes the files again,
 * and applies only the rotation or effect that changed since the last build, as recorded by
 * previousRotateDegrees and previousEffect. Each rebuild sets needsGifProcessing, so
 * processSelectedImages encodes again only when frames, delay or export mode changed.
 * selectedImages must hold the paths before onCreate, and processedImages must be filled by
 * updateAnimation before an export can write anything.
 */
package es.galdetra.gifmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import es.galdetra.gifmaker.filtering.core.AndroidImage;
import es.galdetra.gifmaker.filtering.filters.BlackWhiteFilter;
import es.galdetra.gifmaker.filtering.filters.EdgeFilter;
import es.galdetra.gifmaker.filtering.filters.IAndroidFilter;
import es.galdetra.gifmaker.filtering.filters.InvertFilter;
import es.galdetra.gifmaker.filtering.filters.MonitorFilter;
import es.galdetra.gifmaker.filtering.filters.NeonFilter;
import es.galdetra.gifmaker.filtering.filters.PixelateFilter;
import es.galdetra.gifmaker.filtering.filters.PolaroidFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Receives the button and animation-holder clicks, and the speed bar changes that set the shared
 * delay.
 */
public class AnimationPreviewActivity extends Activity implements View.OnClickListener,
                                                                  SeekBar.OnSeekBarChangeListener
{

	/**
	 * The native library must be loaded before createGif or encodeStream is called.
	 */
	static
	{
		System.loadLibrary("ndk1");
	}

	Activity		_context;

	/**
	 * Frame delay in milliseconds, static and so shared by every instance; onProgressChanged sets
	 * it, and each frame picks it up when updateAnimation adds it, so a new value shows only after
	 * a rebuild.
	 */
	public static int	delay	= 350;
	AnimationDrawable animation;
	/**
	 * Grows by 90 on each rotateImage call and is never wrapped, so 360, 450 and so on occur; only
	 * its value modulo 180 or 360 is tested.
	 */
	int	rotateDegrees = 0;
	/**
	 * Rotation already baked into processedImages; comparing it with rotateDegrees tells
	 * updateAnimation whether the cached frames need one more quarter turn.
	 */
	int	previousRotateDegrees = 0;

	Effects selectedEffect = Effects.None;
	/**
	 * Effect already applied to processedImages; a difference from selectedEffect makes
	 * updateAnimation drop the cache and filter again.
	 */
	Effects previousEffect = Effects.None;

	/**
	 * Paths of the frames in playback order; openSelectedImages decodes one bitmap for each path,
	 * so its size is the frame count handed to createGif.
	 */
	public static ArrayList<String>	selectedImages;
	/**
	 * Cache of frames with the current rotation and effect applied; an empty list means the next
	 * updateAnimation decodes the files again.
	 */
	ArrayList<Bitmap> processedImages;
	/**
	 * True after any rebuild, false after a successful export, letting a repeated share reuse the
	 * file in filename.
	 */
	boolean needsGifProcessing = true;
	/**
	 * Mode of the last successful export; starting at None, it differs from every requested mode,
	 * so the first export always encodes.
	 */
	ExportMode lastExportMode = ExportMode.None;

	AlertDialog dialog;

	/**
	 * Path of the most recently exported file, set by processSelectedImages and read by shareImage
	 * after the export returns true.
	 */
	private String	filename;

	/** Progress dialog shown while the frames are being filtered. */
	private ProgressDialog mProgressDialog;


	/**
	 * Decodes each path in selectedImages with the RGB_565 option and returns the bitmaps in the
	 * same order; updateAnimation calls it whenever processedImages is empty.
	 */
	ArrayList<Bitmap> openSelectedImages()
	{
		ArrayList<Bitmap> array = new ArrayList<Bitmap>();
		// RGB_565, the 2 bytes a pixel that processSelectedImages hands to the GIF encoder.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		for(String filename : selectedImages){
			Bitmap bmp = BitmapFactory.decodeFile(filename, options);
			array.add(bmp);
		}
		return array;
	}

	/**
	 * Starts the animation from the view's message queue; updateAnimation posts it when sync is
	 * false, as onCreate requests, instead of starting the animation directly.
	 */
	class Starter implements Runnable{
		public void run() {
			animation.start();
		}
	}

	/**
	 * Builds a fresh AnimationDrawable. With an empty cache it decodes the files and applies the
	 * whole rotation, otherwise it reuses cached frames and adds a single 90 degree turn if
	 * rotateDegrees moved. It then filters each frame if the effect changed. With a null
	 * progressHandler it must run on the UI thread and it shows the animation itself; with a
	 * handler it runs on a worker thread, sends what 0 with a percentage after each frame and what
	 * 1 at the end, and leaves the view work to the handler.
	 */
	void updateAnimation(boolean sync, final Handler progressHandler)
	{
		try
		{
			animation = new AnimationDrawable();
			// Only cached frames are recycled when a rotated or filtered copy replaces them;
			// freshly decoded bitmaps are just dropped.
			boolean mayRecycle = false;
			if(selectedEffect != previousEffect){
				// Clearing the cache forces the next step to decode the original files again. Any
				// earlier effect is lost, and the whole rotation is applied to the files again.
				processedImages.clear(); // FORCES EFFECTS RECALCULATION
			}
			// Example: rotateDegrees 180 with a changed effect clears the cache, so the files are
			// decoded and each frame gets the full 180 degree turn, because 180 % 360 is not 0.
			ArrayList<Bitmap> images =  processedImages.size() == 0 ? openSelectedImages() : processedImages;
			if(processedImages.size() != 0) mayRecycle = true;
			ArrayList<Bitmap> just_processed = new ArrayList<Bitmap>();
			int frame_num = 0;
			for(Bitmap bmp : images)
			{
				// Rotate image only if needed: cached frames by the new quarter turn, frames
				// decoded again from their files by the whole rotation
				if(processedImages.size() != 0 ? rotateDegrees != previousRotateDegrees : rotateDegrees % 360 != 0)
				{
					// Rotate image
					Matrix matrix = new Matrix();
					if(processedImages.size() == 0){
						// Fresh frames get the whole accumulated angle; cached ones already hold
						// previousRotateDegrees.
						matrix.postRotate(rotateDegrees);
					}else{
						// Assumes rotateDegrees moved by exactly one quarter turn since the cache
						// was built, which holds because rotateImage adds 90 and rebuilds at once.
						matrix.postRotate(90);
					}

					float ratio = 0.0f;
					if (rotateDegrees % 180 == 0)
					{
						ratio = Math.min(bmp.getWidth(), bmp.getHeight()) / (float)Math.max(bmp.getWidth(), bmp.getHeight());
					}
					else
					{
						ratio = Math.min(bmp.getWidth(), bmp.getHeight()) / (float)Math.max(bmp.getWidth(), bmp.getHeight());
					}

					// Rotated new bitmap
					Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
					// The bitmap is replaced here, so recycling it does not touch the frame that
					// is kept.
					if(mayRecycle){
						bmp.recycle();
					}
					bmp = newBmp;
				}
				// Freshly loaded frames keep the width and height of their files
				else if(processedImages.size() == 0)
				{
					Bitmap nbmp = Bitmap.createScaledBitmap(bmp,bmp.getWidth(),bmp.getHeight(),true);
					if(mayRecycle){
						bmp.recycle();
					}
					bmp = nbmp;
				}

				// Process frames with effects only for the new selected effect
				if(selectedEffect != Effects.None && selectedEffect != previousEffect)
				{
					// Reached only when the effect changed, which means the cache was cleared and
					// bmp holds unfiltered pixels, so no effect is stacked on another.
					AndroidImage image = new AndroidImage(bmp);
					IAndroidFilter filter = createFilter(selectedEffect);
					AndroidImage processedImage  = filter.process(image);
					Bitmap nbmp = processedImage.getImage();
					if(mayRecycle){
						bmp.recycle();
					}
					bmp = nbmp;
				}

				// Without a rotation or effect change a cached frame passes through as the same
				// object, so a speed change alone rebuilds only the drawable with the new delay.
				just_processed.add(bmp);
				animation.addFrame(new BitmapDrawable(bmp), delay);

				frame_num++;
				if(progressHandler != null)
				{
					Message msg = progressHandler.obtainMessage();
					// Integer percentage, for example frame 3 of 8 gives 300 / 8 = 37.
					msg.arg1 = frame_num * 100 / images.size();
					msg.what = 0;
					progressHandler.sendMessage(msg);
				}

			}

			// Only references are dropped here; the replaced cached bitmaps were recycled in the
			// loop, and the new list becomes the cache.
			processedImages.clear();
			processedImages = just_processed;

			if(progressHandler == null)
			{
				animation.setOneShot(false);


				DisplayMetrics metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);

		        ImageView imageAnim = (ImageView) findViewById(R.id.imageViewAnimation);
		        // Display box of 240 by 320 scaled units, for example 480 by 640 pixels at
		        // scaledDensity 2; a quarter turn swaps the sides and shrinks them by 0.8, giving
		        // 512 by 384.
		        int w = (int)(240 * metrics.scaledDensity);
		        int h = (int)(320 * metrics.scaledDensity);
		        if(rotateDegrees % 180 != 0){
		        	w=(int)(320 * metrics.scaledDensity*0.8);
			        h=(int)(240 * metrics.scaledDensity*0.8);
		        }
		        RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(w,h);
		        parameters.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		        imageAnim.setLayoutParams(parameters);
		        imageAnim.setImageDrawable(animation);

		        if(sync)
		        {
		        	animation.start();
		        }
		        else{
		        	imageAnim.post(new Starter());
		        }
			}
			// Recorded only after every frame succeeded, so the next call repeats just the changes
			// that are still pending.
			needsGifProcessing = true;
			previousRotateDegrees = rotateDegrees;
			previousEffect = selectedEffect;

			if(progressHandler != null)
			{
				Message msg = progressHandler.obtainMessage();
				msg.arg1 = 100;
				msg.what = 1;
				progressHandler.sendMessage(msg);
			}
	        System.gc();
		}
		catch (Exception e)
		{
			// Exceptions are printed and dropped; the previous* fields then keep their old values,
			// and no final what 1 message is sent to a progressHandler.
			e.printStackTrace();
		}
	}

	/**
	 * Each value except None maps to a filter in createFilter; its ordinal is sent to analytics,
	 * so reordering the values changes the reported numbers.
	 */
	enum Effects{
		None,
		Paper,
		Inverse,
		Monitor,
		Pixelate,
		Neon,
		Greyscale,
		Pola1,
		Pola2,
		Pola3,
		Pola4,
		Pola1_Darken,
		Pola2_Darken,
		Pola3_Darken,
		Pola4_Darken
	}

	/**
	 * GIF exports through createGif from one pixel buffer; H264 writes temporary JPEGs and calls
	 * encodeStream.
	 */
	enum ExportMode{
		None,
		GIF,
		H264
	}



	/**
	 * Returns a new filter for the effect, or null for None; each call builds a new filter, and
	 * the overlay variants decode their overlay drawable again and blend it with the given
	 * PorterDuff mode.
	 */
	IAndroidFilter createFilter(Effects effect){
		IAndroidFilter filter = null;
		// Logged before the filter is built, once for each updateAnimation frame that gets the
		// filter.
		ApplicationUtils.getAnalyticsTracker().trackEvent("AnimationPreviewActivity", "CreateFilter", effect.toString(), effect.ordinal());
		switch(effect){
		case Paper:{
			filter = new EdgeFilter();
		}break;
		case Inverse:{
			filter = new InvertFilter();
		}break;
		case Monitor:{
			filter = new MonitorFilter();
		}break;
		case Pixelate:{
			PixelateFilter pix = new PixelateFilter();
			pix.setPixelSize(4);
			filter = pix;
		}break;
		case Neon:{
			filter = new NeonFilter();
		}break;
		case Greyscale:{
			filter = new BlackWhiteFilter();
		}break;
		case Pola1: {
			filter = new PolaroidFilter(BitmapFactory.decodeResource(getResources(), R.drawable.pola1), PorterDuff.Mode.MULTIPLY);
		}break;
		case Pola2:{
			filter = new PolaroidFilter(BitmapFactory.decodeResource(getResources(), R.drawable.pola2), PorterDuff.Mode.MULTIPLY);
		}break;
		case Pola3:{
			filter = new PolaroidFilter(BitmapFactory.decodeResource(getResources(), R.drawable.pola3), PorterDuff.Mode.MULTIPLY);
		}break;
		case Pola4:{
			// Pola4 blends with DARKEN, like the _Darken variants, while Pola1 to Pola3 use
			// MULTIPLY.
			filter = new PolaroidFilter(BitmapFactory.decodeResource(getResources(), R.drawable.pola4), PorterDuff.Mode.DARKEN);
		}break;

		case Pola1_Darken:{
			filter = new PolaroidFilter(BitmapFactory.decodeResource(getResources(), R.drawable.pola_darken), PorterDuff.Mode.DARKEN);
		}break;
		case Pola2_Darken:{
			filter = new PolaroidFilter(BitmapFactory.decodeResource(getResources(), R.drawable.pola2_darken), PorterDuff.Mode.DARKEN);
		}break;
		case Pola3_Darken:{
			filter = new PolaroidFilter(BitmapFactory.decodeResource(getResources(), R.drawable.pola3_darken), PorterDuff.Mode.DARKEN);
		}break;
		case Pola4_Darken:{
			filter = new PolaroidFilter(BitmapFactory.decodeResource(getResources(), R.drawable.pola4_darken), PorterDuff.Mode.DARKEN);
		}break;
		default:break;
		}
		return filter;
	}


	/**
	 * Page view is sent only when an analytics tracker exists.
	 */
	@Override
	public void onResume(){
		super.onResume();
        if(ApplicationUtils.getAnalyticsTracker() != null){
        	ApplicationUtils.getAnalyticsTracker().trackPageView("/AnimationPreviewActivity");
    	}
	}

	/**
	 * processedImages must exist before the updateAnimation call at the end, which decodes the
	 * files and shows the first animation.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.animation_preview);

		// Banner ads are added only when the pro flag is off.
		if( !ApplicationUtils.isProVersion){
			loadAdsView();
		}

		// Init
		processedImages = new ArrayList<Bitmap>();

		// Set speed bar
		SeekBar seekbar = (SeekBar)findViewById(R.id.seekBarAnimSpeed);
		// The activity receives the bar's changes; only onStopTrackingTouch rebuilds the
		// animation.
		seekbar.setOnSeekBarChangeListener(this);
		// Triggers onProgressChanged and sets delay to 350 ms before the first updateAnimation
		// call below.
		seekbar.setProgress(70);

		// Button events
		ImageView imageview = (ImageView) findViewById(R.id.buttonBack);
		imageview.setOnClickListener(this);

		ImageView imageview1 = (ImageView) findViewById(R.id.buttonShare);
		imageview1.setOnClickListener(this);

		ImageView imageview2 = (ImageView) findViewById(R.id.buttonOk);
		imageview2.setOnClickListener(this);

		ImageView imageview3 = (ImageView) findViewById(R.id.buttonEffects);
		imageview3.setOnClickListener(this);

		RelativeLayout holder = (RelativeLayout) findViewById(R.id.animationHolder);
		holder.setOnClickListener(this);

		needsGifProcessing = true;
		// sync is false here, so the start is posted to the view rather than called during
		// onCreate.
		updateAnimation(false, null);
	}


	/**
	 * Adds a banner across the top of relativeLayout1 and requests an ad for it; the view is
	 * returned but not kept by the caller.
	 */
	AdView loadAdsView()
	{
		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        parameters.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layout.addView(adView, parameters);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		return adView;
	}

	/**
	 * Dispatches on the clicked view's id; the Ok branch is the only one that encodes off the UI
	 * thread.
	 */
	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.buttonBack)
		{
			finish();
			return;
		}

		// Ok
		else if(view.getId() == R.id.buttonOk)
		{
			final ProgressDialog progressDialog = ProgressDialog.show(this, "Sydeza", getString(R.string.processing_gif_label));

	         // Create a handler for updating the progressDialog.
	         final Handler handler = new Handler() {
	             // The handler was created on the UI thread, so this runs there and may dismiss
	             // the dialog; what 1 marks a failed export.
	             public void handleMessage(Message msg) {
                     progressDialog.dismiss();
	            	 if(msg.what == 1){
                         AlertDialog alert = showAlert("Error", "There was a problem saving your sydeza. Please contact support@app-support.example");
                         alert.setCancelable(true);
                         alert.show();
	            	 }
	             }
	         };

	         // Create a thread for creating gif.
	         final Thread thread = new Thread() {
	             public void run() {
	                 try {
	                 	Thread.sleep(100);
	                } catch (InterruptedException e) {
						e.printStackTrace();
					}
	                // Runs on the worker thread and reads processedImages, which updateAnimation
	                // replaces on rebuilds.
	                boolean result = processSelectedImages(ExportMode.GIF);
	                 if (result) {
	                     handler.sendEmptyMessage(0);
	                 } else {
	                     // There was some problem.
	                     handler.sendEmptyMessage(1);
	                 }
	             }
	         };
	         thread.start();
		}

		// Share image
		else if(view.getId() == R.id.buttonShare){
			shareImage();
		}

		// Rotate image
		else if(view.getId() == R.id.animationHolder){
			rotateImage();
		}

		// Effects
		else if(view.getId() == R.id.buttonEffects){
			openOptionsMenu();
		}
	}

	void rotateImage(){
		// Example: after three taps rotateDegrees is 270, 270 % 180 is not 0, so the box uses the
		// landscape size; a fourth tap gives 360 and the portrait size again.
		rotateDegrees += 90;
		ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "RotateImage",  "action", rotateDegrees);
		updateAnimation(true, null);
	}

	void shareImage(){
		ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "ShareImage",  "action", 1);
		// Non-cancelable alert kept in the dialog field so the posted runnable can dismiss it.
		dialog = showAlert("Sydeza", getString(R.string.processing_gif_label));
		// Created on the UI thread, so the runnable below runs on the UI thread and blocks it
		// while encoding.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
            public void run() {
            	boolean result = processSelectedImages(ExportMode.GIF);
                dialog.dismiss();

                // filename is set by processSelectedImages, or left from the previous export when
                // encoding was skipped. A failed export shares nothing.
                if(result){
                	shareFilePathActivity(filename);
                }else{
                	showAlert("Error", "There was a problem saving your sydeza. Please contact support@app-support.example").setCancelable(true);
                }
            }
        };
        // The export runs later on the UI thread. checkForProVersion below is therefore called
        // before encoding starts, and the share chooser opens only after the alert is dismissed.
        handler.postDelayed(r, 50);

        ApplicationUtils.checkForProVersion(true, this, "Your shared sydeza contains a watermark, to remove it buy the PRO version");
	}



	/**
	 * Also opened by the effects button through openOptionsMenu.
	 */
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.preview_animation_activity, menu);
	    return true;
	}

	/**
	 * Share and rotate items act at once; an effect item only sets selectedEffect and then starts
	 * filtering on a worker thread. Picking the current effect again still rebuilds, but reuses
	 * the cached frames without filtering.
	 */
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean effectSelected = false;
		if(item.getItemId() == R.id.itemShareSydeza){
			shareImage();
		}
		else if(item.getItemId() == R.id.itemRotateImage){
			rotateImage();
		}
		else if(item.getItemId() == R.id.itemImageEffectNone){
			effectSelected = true;
			selectedEffect = Effects.None;
		}
		else if(item.getItemId() == R.id.itemEffectPaper){
			effectSelected = true;
			selectedEffect = Effects.Paper;
		}
		else if(item.getItemId() == R.id.itemEffectInverse){
			effectSelected = true;
			selectedEffect = Effects.Inverse;
		}
		else if(item.getItemId() == R.id.itemEffectMonitor){
			effectSelected = true;
			selectedEffect = Effects.Monitor;
		}
		else if(item.getItemId() == R.id.itemEffectPixelate){
			effectSelected = true;
			selectedEffect = Effects.Pixelate;
		}
		else if(item.getItemId() == R.id.itemEffectNeon){
			effectSelected = true;
			selectedEffect = Effects.Neon;
		}
		else if(item.getItemId() == R.id.itemEffectGreyscale){
			effectSelected = true;
			selectedEffect = Effects.Greyscale;
		}
		else if(item.getItemId() == R.id.itemEffectPola1){
			effectSelected = true;
			selectedEffect = Effects.Pola1;
		}
		else if(item.getItemId() == R.id.itemEffectPola2){
			effectSelected = true;
			selectedEffect = Effects.Pola2;
		}
		else if(item.getItemId() == R.id.itemEffectPola3){
			effectSelected = true;
			selectedEffect = Effects.Pola3;
		}
		else if(item.getItemId() == R.id.itemEffectPola4){
			effectSelected = true;
			selectedEffect = Effects.Pola4;
		}

		else if(item.getItemId() == R.id.itemEffectPola1_Darken){
			effectSelected = true;
			selectedEffect = Effects.Pola1_Darken;
		}
		else if(item.getItemId() == R.id.itemEffectPola2_Darken){
			effectSelected = true;
			selectedEffect = Effects.Pola2_Darken;
		}
		else if(item.getItemId() == R.id.itemEffectPola3_Darken){
			effectSelected = true;
			selectedEffect = Effects.Pola3_Darken;
		}
		else if(item.getItemId() == R.id.itemEffectPola4_Darken){
			effectSelected = true;
			selectedEffect = Effects.Pola4_Darken;
		}

		if( effectSelected)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("0% " + getString(R.string.filter_text));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgress(0);
			// A spinner shows no bar, so the handler repeats the percentage in the message text.
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();

			// Created on the UI thread, so its messages from the filtering thread are handled
			// there, where the view can be changed.
			final Handler progressHandler = new Handler() {
	             @Override
	             public void handleMessage(Message msg) {
	            	 mProgressDialog.setProgress( msg.arg1 );
	            	 mProgressDialog.setMessage(msg.arg1 + "% " + getString(R.string.filter_text));

	            	 // what 1 is the final message from updateAnimation; the layout below is the
	            	 // same one updateAnimation applies when it has no handler.
	            	 if( msg.what != 0)
	            	 {
	            		mProgressDialog.dismiss();

	            		// Reads the animation field that the worker thread assigned before sending
	            		// the final message.
	            		animation.setOneShot(false);

						DisplayMetrics metrics = new DisplayMetrics();
				        getWindowManager().getDefaultDisplay().getMetrics(metrics);

				        ImageView imageAnim = (ImageView) findViewById(R.id.imageViewAnimation);
				        int w = (int)(240 * metrics.scaledDensity);
				        int h = (int)(320 * metrics.scaledDensity);
				        if(rotateDegrees % 180 != 0){
				        	w=(int)(320 * metrics.scaledDensity*0.8);
					        h=(int)(240 * metrics.scaledDensity*0.8);
				        }
				        RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(w,h);
				        parameters.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				        imageAnim.setLayoutParams(parameters);
				        imageAnim.setImageDrawable(animation);
				        animation.start();
	            	 }
	            }
	         };

	         // Create a thread for filtering.
	         final Thread thread = new Thread() {
	             @Override
	             public void run() {
	                updateAnimation(true, progressHandler);
	             }
	         };
	         thread.start();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a non-cancelable alert at once and returns it, so callers may make it cancelable
	 * afterwards.
	 */
	AlertDialog showAlert(String title, String message)
	{
		android.app.AlertDialog alertDialog;
		alertDialog = new android.app.AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(message);
		alertDialog.show();

		return alertDialog;
	}

	/**
	 * Returns true when a file for the mode exists in filename, either newly encoded or kept from
	 * the last export when nothing changed and the mode is the same. Returns false when external
	 * media is unavailable, when there are no frames, or on any exception.
	 */
	boolean processSelectedImages(ExportMode mode)
	{
		ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "ProcessSelectedImagesStart",  "action", 1);
		try{
			if ( ApplicationUtils.checkExternalMedia() == false ) return false;
			// Re-encode only if frames or delay changed since the last export, or another mode is
			// asked for.
			if( needsGifProcessing || lastExportMode != mode)
			{
		        // Join all images together in C-style buffers
				if(processedImages.size() != 0)
				{
					Bitmap first_bitmap = processedImages.get(0);
			        // Two bytes per pixel, the RGB_565 layout, sized by the first frame; for
			        // example 8 frames of 480 by 640 need 8 * 2 * 480 * 640 = 4,915,200 bytes. A
			        // larger later frame makes put throw, and the method returns false.
			        ByteBuffer total_buffer = ByteBuffer.allocate(processedImages.size()*2*first_bitmap.getWidth()*first_bitmap.getHeight());
			        total_buffer.rewind();

					int cmp = 0;
					// Decoded once for every frame in this export.
					Bitmap mask = BitmapFactory.decodeResource(getResources(),R.drawable.promo_mask);
			        for(Bitmap bmp : processedImages)
			        {
			        	// Draw watermark if pro version is not bought
						if(!ApplicationUtils.isProVersion)
						{
							// The watermarked result is used only for this export; the cached list
							// entry is not replaced.
							AndroidImage image = new AndroidImage(bmp);
							IAndroidFilter filter = new PolaroidFilter(mask, PorterDuff.Mode.LIGHTEN);
							AndroidImage processedImage  = filter.process(image);
							bmp = processedImage.getImage();
						}

						// Save info in a shared buffer or individual jpegs depending
						// on the selected export mode
						if(mode == ExportMode.GIF)
						{
							// Each frame's pixels are appended in list order, so frame i starts at
							// i * 2 * w * h in the shared buffer.
							byte[] pixels = new byte[bmp.getWidth()*bmp.getHeight()*2];
							ByteBuffer pixelBuffer = ByteBuffer.wrap(pixels);
							bmp.copyPixelsToBuffer(pixelBuffer);
							pixels = pixelBuffer.array();

			        		total_buffer.put(pixels);
						}
						else if(mode == ExportMode.H264)
						{
							 try {
								 // cmp counts only the frames written without an exception, so the
								 // numbering stays contiguous.
								 String name = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydeza/" + "temp" + cmp + ".jpg";
								 FileOutputStream watermarkFile = new FileOutputStream(name);
								 bmp.compress(Bitmap.CompressFormat.JPEG, 90, watermarkFile);
								 watermarkFile.close();
								 cmp++;
							 } catch (Exception e) {
							     e.printStackTrace();
							 }
						}
			        }

			        // Perform the actual GIF or video creation
			        int w = first_bitmap.getWidth();
			        // The size of the first frame is passed for every frame.
			        int h = first_bitmap.getHeight();
			        if(mode == ExportMode.GIF){

			        	filename = generateFilename("gif");
			        	// GIF frame delays are in hundredths of a second, so delay in milliseconds
			        	// is divided by 10 (350 ms becomes 35). The video encoder below gets the
			        	// value in milliseconds unchanged.
			        	createGif(total_buffer.array(), w, h, selectedImages.size(), delay/10, filename);
			        	ApplicationUtils.getAnalyticsTracker().trackEvent("ImageGalleryActivity", "ProcessSelectedImagesEnd",  "action", selectedImages.size());
			        }else{
			        	filename = generateFilename("mp4");
			        	// cmp frames were written, as temp0 to temp(cmp-1).
			        	encodeStream(filename,w,h, cmp, delay);
			        	// Deletes one file for each cached frame, covering temp0 up to the last
			        	// index that could have been written.
			        	cleanTemporalCapturedJPGs(processedImages.size());
			        }
					// Recorded only after encoding returned, so a failed export is retried in full
					// next time.
					lastExportMode = mode;
					needsGifProcessing = false;
					return true;
				}
				// With no frame no GIF is written, and there is no file to share.
				return false;
			}
			else{
				// Nothing changed, so the file named in filename from the last export is reused.
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached only after an exception.
		return false;
	}

	/**
	 * Deletes temp0.jpg to temp(n-1).jpg in the sydeza folder; the results of delete are ignored,
	 * so absent files are skipped quietly.
	 */
	void cleanTemporalCapturedJPGs(int number_frames){
		for(int i = 0; i < number_frames; i++){
				// Remove temporal file
				String name = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydeza/" + "temp" + i + ".jpg";
				File storedfile = new File(name);
				storedfile.delete();
		}
	}


    String generateFilename(String extension){
		// A random UUID name gives each export a new file in the sydeza folder on external
		// storage.
		UUID uid = UUID.randomUUID();

		// Create output folder
        File outputFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydeza/");
        // The result of mkdir is ignored; an existing folder leaves the path usable.
        outputFolder.mkdir();

		File pathFile = new File(outputFolder.getAbsolutePath(), uid.toString() + "." + extension );
		return pathFile.getAbsolutePath();
    }

    /**
     * Offers the file through the system share chooser with a file URI and a fixed subject.
     */
    void shareFilePathActivity(String path)
    {
    	Uri screenshotUri = Uri.parse("file://" + path);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Sydeza");
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
		// The type is image/gif whatever the file's extension.
		emailIntent.setType("image/gif");

		startActivity(Intent.createChooser(emailIntent, getString(R.string.share_label)));
    }




	/**
	 * Called with every frame packed as RGB_565 bytes in one array, the frame size, the frame
	 * count, the delay in hundredths of a second and the output path.
	 */
	private native void createGif(byte[] array, int width, int height, int number_of_frames, int delay, String filename);



	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
	{
		// Example: progress 70 gives (100 - 70) * 10 + 50 = 350 ms, 100 gives 50 ms and 0 gives
		// 1050 ms.
		delay = (100 - progress)*10 + 50;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Rebuilds on the UI thread so every frame takes the new delay; this also marks the last
		// export as stale.
		updateAnimation(true,null);
	}
	
	/**
	 * Called with the output path, the frame size, the number of JPEGs written and the delay in
	 * milliseconds, after the temporary JPEGs exist and before they are deleted.
	 */
	private native void encodeStream(String filename, int width, int height, int total_frames, int gif_delay);
}
