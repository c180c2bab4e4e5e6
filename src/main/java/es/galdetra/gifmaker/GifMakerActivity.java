package es.galdetra.gifmaker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GifMakerActivity extends Activity implements View.OnClickListener {

	
	public static String scratchDirectoryName  = "/sydeza";
	private Context context;
	public static boolean quickMovieMode = false;
	public static int outputWidth = 240;
	public static int outputHeight= 320;
	public static ArrayList<Bitmap> capturedImages;
	public static ArrayList<String> capturedImagesFilenames;
	public static int numCapturedImages = 0;
	private RecorderPreview preview;
	private int mode = 0;
	private int frameCounter = 0;
	private int extractFps = 2;
	AlertDialog dialog;
	ProgressDialog progressDialog;
	boolean	isCameraFocusing = false;
	Object sync_focus = new Object(); //to sync autofocus
	public static int orientationDuringRec = 0;
	private native void initLibrary();
	private native void gifanimTest();
	private native void openStream(String file, int fps);
	
	public String scratchFullDirectoryName  = "";
	public boolean  disableTakePhoto = false; //controls if we can take a photo (its done)
	Object camera_sync = new Object();   //sync
	
	static {
		// The library must be loaded before any native method, so it is loaded when the class is
		// initialised.
		System.loadLibrary("ndk1");
	}
	/** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );        
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.context = this;
        setContentView( R.layout.image_preview );
        initLibrary();
       
        /////////////////////////////////////////////////////////
        // Analytics
        ////////////////////////////////////////////////////////
        ApplicationUtils.getAnalyticsTracker().trackPageView( "/GifMakerActivity" );
        
	    //Read width and height from preferences
	    SharedPreferences prefs = context.getSharedPreferences("PrefsFile", 0);	    					
	    // Sizes are stored as longs and narrowed to int on every read.
	    outputWidth  = (int)prefs.getLong("outputWidth", outputWidth);
		outputHeight = (int)prefs.getLong("outputHeight", outputHeight);

		//base set up
		ImageView  button_rec = (ImageView)findViewById(R.id.buttonRecStop);
		button_rec.setOnClickListener(this);
		ImageView  button_back = (ImageView)findViewById(R.id.buttonRecBack);
		button_back.setOnClickListener(this);
		ImageView  button_settings = (ImageView)findViewById(R.id.buttonRecSettings);
		button_settings.setOnClickListener(this);		
		ImageView  button_switch_mode = (ImageView)findViewById(R.id.buttonSwitchCamMode);
		button_switch_mode.setOnClickListener(this);
		LinearLayout  cam_surface = (LinearLayout)findViewById(R.id.linearLayoutCamera );
		cam_surface.setOnClickListener(this);
		cam_surface.setFocusable(true);
		
		//Set the temporal directory to write or read
		scratchFullDirectoryName =  Environment.getExternalStorageDirectory().getAbsolutePath()+scratchDirectoryName;
		
		//Starting camera mode: CAMERA or VIDEO
		int camera_mode = (int)prefs.getLong("cameraMode", 1);
		// Only quickMovieMode decides the starting mode. 1 means video and 0 camera, and this
		// value is what RecorderPreview receives.
		if (quickMovieMode) {
			camera_mode=1;
			switchToVideoMode();
		} else {
			camera_mode=0;
			switchToCameraMode();
		}		
		
		// Applied after the preferences are read so that stored values larger than the lite limits
		// are capped.
		if (!ApplicationUtils.isProVersion) {
			fixLiteModeMaxValues();
		}
		
		//create preview
		if (preview == null) {
	        preview = new RecorderPreview(this, camera_mode );
	        LinearLayout frameLayout = (LinearLayout) findViewById(R.id.linearLayoutCamera);
	        frameLayout.addView(preview);	
	        preview.setCaptureSpeed(extractFps);
		}
		
	    //switch camera button invisible for now
	    ImageView  button_switch_camera = (ImageView)findViewById(R.id.buttonSwitchCamMode);  
	    // The switch button is hidden in every mode.
	    button_switch_camera.setVisibility(View.INVISIBLE);
	    
	    //space info
	    TextView  space_info = (TextView)findViewById(R.id.textViewAvailableSpaceIndicator);
		String mb = megabytesAvailableAsString(getTemporalDirectoryName());
		if (mb.length() > 0) {
		  space_info.setText(mb+" MB left");
		  space_info.invalidate();
		}		  		
        
	    /////////////////////////////////////////////////////
	    /// Picture taken in camera mode
	    ////////////////////////////////////////////////////
        
        //restart the preview, show a thumbnail and save each taken picture as a jpg
        preview.setTakenPictureCallback( new Camera.PictureCallback() {
        	@Override
            public void onPictureTaken( byte[] data, Camera camera ) {
        		// The flag is cleared at the start, outside camera_sync, while onClick tests and
        		// sets it under camera_sync.
        		disableTakePhoto = false;
        		synchronized (camera_sync) {
        			try {
		        		ApplicationUtils.getAnalyticsTracker().trackEvent("GifMakerActivity", "onPictureTaken_Start", "event", 1);
		        		// The camera preview stops after a picture is taken, so it is restarted
		        		// before the frame is processed.
		        		preview.startPreview();
		        		
		            	Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		            	Matrix matrix = new Matrix();
	
		            	// The scale is applied before the 90-degree rotation, so X is scaled to
		            	// outputHeight and Y to outputWidth. With 240x320, a 1280x960 picture
		            	// becomes 320x240 and, once rotated, 240 wide by 320 high.
		            	float XSCALE = ((float) outputHeight)/((float)bitmap.getWidth());
		            	float YSCALE = ((float) outputWidth)/((float)bitmap.getHeight());
	
		            	matrix.postScale(XSCALE, YSCALE);
		            	matrix.postRotate(90);
		            	
		            	Bitmap rotated_bitmap = Bitmap.createBitmap(bitmap, 0 ,0, bitmap.getWidth(), bitmap.getHeight() , matrix, true);
		            	int rotated_width = rotated_bitmap.getWidth();
		            	int rotated_height = rotated_bitmap.getHeight();
		            	bitmap.recycle();
		        	    
		        	    //thumbnail of the visible part of the frame
		        		Matrix matrix_screen = new Matrix();
		        	    // The square of the frame's width from the middle of its height becomes a
		        	    // 100x100 thumbnail: with 240x320, the 240x240 crop 40 pixels down.
		        	    matrix_screen.postScale(100f/rotated_width, 100f/rotated_width);
		        		Bitmap bitmap_screen = Bitmap.createBitmap(  rotated_bitmap,0,(rotated_height-rotated_width)/2, rotated_width,rotated_width,matrix_screen,false);
		            	        		
		            	TableRow table_row =  (TableRow)findViewById(R.id.tableRowCameraFrames);
		            	ImageView image = new ImageView( GifMakerActivity.this );
		            	image.setImageBitmap( bitmap_screen );
		            	image.setPadding(1, 0, 1, 0);
		            	table_row.addView( image );
		            			    	    		    
			            //Save the JPG
				        try {
				        	// Camera mode writes to the same rec_tempN.jpg names as video
				        	// extraction, indexed by the shared static counter.
				        	FileOutputStream out = new FileOutputStream(getTemporalDirectoryName() + "rec_temp"+numCapturedImages+".jpg");
				        	rotated_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);				        	
				        	out.close();
				        	// The filename is added only once the jpg is saved, and the counter
				        	// must grow after the add so the name matches the file.
				        	capturedImagesFilenames.add(getTemporalDirectoryName() + "rec_temp"+numCapturedImages+".jpg");	        	            
				        	numCapturedImages++;
				        }  catch(Exception e) {  
				            e.printStackTrace();  
				        }
				        
				        rotated_bitmap.recycle();
				        rotated_bitmap = null;
		            	
		            	ApplicationUtils.getAnalyticsTracker().trackEvent("GifMakerActivity", "onPictureTaken_End", "event", 1);
                }catch (Exception e) {  
            		e.printStackTrace(); 
        
        		}	
             }
           }
        } );
        
	    //external media check
	    if(!ApplicationUtils.checkExternalMedia()) {
	        AlertDialog dialog = showAlert("Error","External media not available. Please check your are not connected by USB to the computer.");
	        dialog.setCancelable(true);
	        dialog.show();
	    }	    
	    
	    //make sure dir exists or create it
	    createAppScratchDirectory();         	    
    } //end oncreate
    
    void fixLiteModeMaxValues() {
  	    SharedPreferences prefs = context.getSharedPreferences("PrefsFile", 0);
	    Editor edit = prefs.edit();
	    
	    outputWidth  = (int)prefs.getLong("outputWidth", outputWidth);
		outputHeight = (int)prefs.getLong("outputHeight", outputHeight);
		extractFps = (int)prefs.getLong("extractFps", extractFps);
		
		// For example, a stored 480x640 becomes 240x320 and 8 fps becomes 4, and both are
		// persisted.
		if (outputWidth >240) {
			outputWidth = 240;
			outputHeight = 320;
			edit.putLong("outputWidth", outputWidth);
			edit.putLong("outputHeight", outputHeight);
		}
		if (extractFps >4) {
			extractFps =4; 
			edit.putLong("extractFps", extractFps);
		}
		
		// This commits even when nothing changed.
		edit.commit();
		
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	/////////////////////////////////////////////////////////
        // Analytics
        ////////////////////////////////////////////////////////
        ApplicationUtils.getAnalyticsTracker().trackPageView( "/GifMakerActivity" );
    	
        //update space indicator
	    TextView  space_info = (TextView)findViewById(R.id.textViewAvailableSpaceIndicator);
		String mb = megabytesAvailableAsString(getTemporalDirectoryName());
		if (mb.length() > 0) {
		  space_info.setText(mb+" MB left");
		  space_info.invalidate();
		}		    	
    }
    
    @Override
     protected void onPause() {
         super.onPause();    
     }
    
    
    private void createAppScratchDirectory() {
    	File dir = new File( scratchFullDirectoryName );
    	if( !dir.exists() ) {
	    	if( !dir.mkdirs() ) {
		        AlertDialog dialog = showAlert("Error","Unable to create temporal directory to save movie");
		        dialog.setCancelable(true);
		        dialog.show();
	    	}
    	}
    }
    
    @Override //goes before prepare option menu
    public boolean onCreateOptionsMenu( Menu menu ) {    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.menu_record_options, menu );
        return true;	    	
    }
    
    //Adjusts the options shown for the current mode
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) { 
    	menu.clear();
    	// mode 0 is video idle, 1 is recording and 2 is camera. In mode 1 the menu stays empty
    	// after clear().
    	if (mode==0) { //video mode
    		MenuInflater inflater = getMenuInflater();
	        inflater.inflate( R.menu.menu_record_options, menu );
	        
	        //checks
	        SharedPreferences prefs = context.getSharedPreferences("PrefsFile", 0);
		    int outwidth = (int)prefs.getLong("outputWidth", outputWidth); 
	        int id = R.id.item160x120;
	        // 120 checks the 160x120 item and 240 the 320x240 item; any other width checks
	        // 640x480.
	        if (outwidth ==120) {
	        	id = R.id.item160x120;
	        } else if (outwidth ==240) {
	        	id = R.id.item320x240;
	        } else {
	        	id = R.id.item640x480;
	        }
	        MenuItem menu_item1 = menu.findItem(id);
	        menu_item1.setChecked(true);		        	    
	        
	        //checks fps
		    int fps = (int)prefs.getLong("extractFps", extractFps); 
	        // 2 and 4 fps map to their items; any other value checks 8 fps.
	        if (fps==2) {
	        	id = R.id.item2fps;
	        } else if (fps==4) {
	        	id = R.id.item4fps;
	        } else {
	        	id = R.id.item8fps;
	        }
	        MenuItem menu_item2 = menu.findItem(id);
	        menu_item2.setChecked(true);		        	    
    	} else if (mode==2){
    		MenuInflater inflater = getMenuInflater();
	        inflater.inflate( R.menu.menu_record_options, menu );
	        SharedPreferences prefs = context.getSharedPreferences("PrefsFile", 0);
		    int outwidth = (int)prefs.getLong("outputWidth", outputWidth); 
	        int id = R.id.item160x120;
	        if (outwidth ==120) {
	        	id = R.id.item160x120;
	        } else if (outwidth ==240) {
	        	id = R.id.item320x240;
	        } else {
	        	id = R.id.item640x480;
	        }
	        MenuItem menu_item1 = menu.findItem(id);
	        menu_item1.setChecked(true);		
	        
	        //remove some items
	        MenuItem menu_item2 = menu.findItem(R.id.itemFPS);
	        menu_item2.setVisible(false);
	        
    	}

        return true;	    	
    }
    
	//Handle selection
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
	    //Read width and height from preferences
	    SharedPreferences prefs = context.getSharedPreferences("PrefsFile", 0);
	    Editor edit = prefs.edit();
	    
		// This stays true for size items so that only a refused colour effect shows the alert.
		boolean effect_applied = true;
		boolean itemHandled = true;
		if( item.getItemId() == R.id.item160x120 ) {
			outputWidth = 120;
			outputHeight = 160;
			edit.putLong("outputWidth", outputWidth);
			edit.putLong("outputHeight", outputHeight);
			item.setChecked(true);
		} else if( item.getItemId() == R.id.item320x240 ) {
			outputWidth = 240;
			outputHeight = 320;
			edit.putLong("outputWidth", outputWidth);
			edit.putLong("outputHeight", outputHeight);
			item.setChecked(true);
		} else if( item.getItemId() == R.id.item640x480 ) {
			// The 640x480 size is applied only when the pro check passes; otherwise nothing
			// changes.
			boolean is_ok = ApplicationUtils.checkForProVersion(true, this);
			if (is_ok) {
				outputWidth = 480;
				outputHeight = 640;
				edit.putLong("outputWidth", outputWidth);
				edit.putLong("outputHeight", outputHeight);
				item.setChecked(true);
			}
		} else if( item.getItemId() == R.id.item2fps ) {
			extractFps = 2;
			edit.putLong("extractFps", extractFps);
			item.setChecked(true);
		} else if( item.getItemId() == R.id.item4fps ) {
			extractFps = 4;
			edit.putLong("extractFps", extractFps);
			item.setChecked(true);
		} else if( item.getItemId() == R.id.item8fps ) {
			// Like 640x480, 8 fps is applied only when the pro check passes.
			if (ApplicationUtils.checkForProVersion(true, this)) {
				extractFps = 8;
				edit.putLong("extractFps", extractFps);
				item.setChecked(true);
			}
		} else if( item.getItemId() == R.id.itemMono ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_MONO );
		} else if( item.getItemId() == R.id.itemAqua ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_AQUA );
		} else if( item.getItemId() == R.id.itemBlackboard ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_BLACKBOARD );
		} else if( item.getItemId() == R.id.itemNegative ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_NEGATIVE );
		} else if( item.getItemId() == R.id.itemNone ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_NONE );
		} else if( item.getItemId() == R.id.itemPosterize ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_POSTERIZE );
		} else if( item.getItemId() == R.id.itemSepia ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_SEPIA );
		} else if( item.getItemId() == R.id.itemSolarize ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_SOLARIZE );
		} else if( item.getItemId() == R.id.itemWhiteboard ) {
			effect_applied = preview.setColorEffect( Camera.Parameters.EFFECT_WHITEBOARD );
		} else {
			// itemHandled is false only for items this method does not handle.
			itemHandled = false;
		}
	    edit.commit();		
		
		if( !effect_applied ) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Effect error");
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.setMessage("Not supported by your device");
			alertDialog.show();
		}
		
		if (itemHandled) {
			//update fps when required
			preview.setCaptureSpeed(extractFps);
		}

		return super.onOptionsItemSelected( item );
	}  
	AlertDialog showAlert(String title, String msg) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        // The dialog is already shown here, and callers calling show() again get the same dialog.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(msg);
        alertDialog.show();
        return alertDialog;		
	}
	
	/**
	 * Calls the native c function that converts the mp4 to jpg frames and then collects the jpg filenames
	 */
	private void onProcessRecording() {
		ApplicationUtils.getAnalyticsTracker().trackEvent("GifMakerActivity", "OnProcessRecording", "action", 1);
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// This is the code that process the stuff before moving on
		// In quick mode process to animated gif preview, in standard process to the frame selection
		//////////////////////////////////////////////////////////////////////////////////////////////
		capturedImages = new ArrayList<Bitmap>();
		capturedImagesFilenames = new ArrayList<String>();
		
		//indicate user there is this is going to be long
		progressDialog = new ProgressDialog( this );
        progressDialog.setMessage("0% "+GifMakerActivity.this.getString(R.string.extract_frames_label));
		progressDialog.setCancelable(false);	
		progressDialog.setProgress(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		// The handler is created on the UI thread, so handleMessage may touch views. Message 0
		// means extraction finished, 2 that it failed; 1 refreshes the space indicator.
		final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	if (msg.what==0) {
					progressDialog.dismiss();
				
					//Launch ImageGalleryActivity or previewAnimatedactivity based on mode
					if (quickMovieMode) {
						// The list is handed over through a static field rather than through the
						// intent.
						AnimationPreviewActivity.selectedImages = capturedImagesFilenames;
						Intent intent = new Intent( context, AnimationPreviewActivity.class );				
						context.startActivity( intent );
					} else {
						Intent intent = new Intent( context, CapturedImagesActivity.class );				
						context.startActivity( intent );
					}
		    	} else if (msg.what==2) { //extraction failed
					progressDialog.dismiss();
					showAlert("Error","Unable to process the recorded movie").setCancelable(true);
		    	} else if (msg.what==1) { //update the free space indicator
				    TextView  space_info = (TextView)findViewById(R.id.textViewAvailableSpaceIndicator);
					String mb = megabytesAvailableAsString(getTemporalDirectoryName());
					if (mb.length() > 0) {
					  space_info.setText(mb+" MB left");
					  space_info.invalidate();
					}
		    	}
		    }
		};
		Thread thread = new Thread(){
		    @Override
		    public void run() {  	 		
		    	try {	
		    		sleep(100);
		    	} catch (InterruptedException e ) {
		    		e.printStackTrace();
		    	}
		       try {       	        
		    	    // This must be reset before openStream, because onProcessFrame uses the
		    	    // counter as the file index starting at rec_temp0.
		    	    GifMakerActivity.numCapturedImages = 0; //reset counter
		    	    ApplicationUtils.getAnalyticsTracker().trackEvent("GifMakerActivity", "openStreamStart", "event", 1);
		    	    
		    	    //Write files to disk while processing in a thread
		    	    openStream(scratchFullDirectoryName + "/test02.mp4", extractFps);
		        	
		        	ApplicationUtils.getAnalyticsTracker().trackEvent("GifMakerActivity", "openStreamEnd", "event", 1);
		        	
		        	//now read from jpgs
		        	fillCaptureImagesArrayFromJPGs();
		        	
		        	ApplicationUtils.getAnalyticsTracker().trackEvent("GifMakerActivity", "fillCaptureImagesArrayFromJPGsEnd", "event", 1);
		    		// This is only reached when nothing above threw. On an exception, message 2
		    		// takes the non-cancelable progress dialog down and tells of the failure.
		    		handler.sendEmptyMessage(0);
		
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
		    }
		};
		thread.start();
		
	}
	
	/**
	  * Fills the list of captured filenames with the temporary jpgs (rec_temp0..rec_tempX)
	  */
	void fillCaptureImagesArrayFromJPGs( ) {
		// Builds rec_temp0 to rec_temp(N-1) from the counter alone, without checking that the
		// files exist.
		for (int k=0; k<numCapturedImages; k++) {
			capturedImagesFilenames.add(getTemporalDirectoryName() + "rec_temp"+k+".jpg");
		}
	}
	
	/**
	  * Deletes the temporary jpgs when done
	  */
	void cleanTemporalCapturedJPGs( ) {
		// Deletion covers only indexes below the current counter, and a failed delete is ignored.
		for (int k=0; k<numCapturedImages; k++) {
			File file = new File (getTemporalDirectoryName() + "rec_temp"+k+".jpg");
			file.delete();
		}
	}
	
	/**
	 * 
	 * Debug method to log the process memory usage
	 */
	boolean logMemoryUsage( ) {
	    ActivityManager mgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    int pid = android.os.Process.myPid();
	    int pids[] = new int[1];
	    pids[0] = pid;
	    Debug.MemoryInfo[] meminfo = mgr.getProcessMemoryInfo(pids);
	    
	    Log.v("GifMaker", "memory: dalvikPrivateDirty=" + meminfo[0].dalvikPrivateDirty +
	    		" dalvikSharedDirty=" + meminfo[0].dalvikSharedDirty + " dalvikPss=" + meminfo[0].dalvikPss);
	    Log.v("GifMaker", "memory: nativePrivateDirty=" + meminfo[0].nativePrivateDirty +
	    		" nativeSharedDirty=" + meminfo[0].nativeSharedDirty + " nativePss=" + meminfo[0].nativePss);
		// This always returns false; it only logs.
		return false;
	}
	
	/**
	 * Returns temp directory filesystem name
	 * @return
	 */
	String getTemporalDirectoryName( ) {
		// This path ends with a slash, unlike scratchFullDirectoryName, so file names are appended
		// directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath()+
				"/sydeza/";
	}
	
	/**
	 * 
	 * Called from native code for each extracted frame; rotates it when recorded
	 * in portrait and saves it as a jpg in the temp directory
	 * 
	 * @param img
	 * @param width
	 * @param height
	 * @param frameid
	 * @param percent
	 */
	private void onProcessFrame( byte[] img, int width, int height, int frameid, int percent ) {
		
		ApplicationUtils.getAnalyticsTracker().trackEvent("GifMakerActivity", "onProcessFrame_Start", "event", width);
		try {
			//Create bitmap
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			ByteBuffer pixels = ByteBuffer.wrap(img);
			bitmap.copyPixelsFromBuffer(pixels);
		    //Rotate the bitmap
			Bitmap rotated_bitmap;
			// Only portrait recordings are rotated and rescaled. Other frames are saved at the
			// size the native code decoded.
			if (orientationDuringRec == Configuration.ORIENTATION_PORTRAIT) {
			   Matrix matrix = new Matrix();
			   matrix.postRotate(90);
		       rotated_bitmap = Bitmap.createBitmap(bitmap, 0 ,0, width, height ,  matrix, true);
		       bitmap.recycle();
		       // Scaled to the output size as photos are: with the 240x320 setting, the saved frame
		       // is 240 wide and 320 high.
		       bitmap = Bitmap.createScaledBitmap(rotated_bitmap, outputWidth, outputHeight, true);
		       rotated_bitmap.recycle(); //we no longer need it.
			}

	        //Save the JPG
	        try {
	        	FileOutputStream out = new FileOutputStream(getTemporalDirectoryName() + "rec_temp"+numCapturedImages+".jpg");
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        	out.close();
	        	// The count names the next rec_tempN.jpg and every index below it is later listed
	        	// as a filename, so it only grows once the frame is saved.
	        	numCapturedImages++;//update captured images counter
	        }  catch(Exception e) {  
	            e.printStackTrace();  
	        } 
	        pixels.clear();
	        pixels = null;
	        bitmap = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	//update progress indicator
		aproxPercentProcessing = percent;
        progressHandler.sendMessage(progressHandler.obtainMessage());
        
        ApplicationUtils.getAnalyticsTracker().trackEvent("GifMakerActivity", "onProcessFrame_End", "event", width);
	}

	// handler for the progress bar
    /**
     * Updates the progress to show we are doing the native process
     */
    int taskIncrement = 0;
    int aproxPercentProcessing = 0;
    /**
     * This is built during field initialisation on the thread that constructs the activity, and
     * progressDialog must exist before the first message arrives.
     */
    Handler progressHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        progressDialog.setProgress(aproxPercentProcessing);
        progressDialog.setMessage(aproxPercentProcessing+"% "+GifMakerActivity.this.getString(R.string.extract_frames_label));
      }
    };
    
    
    //Public free space checker
  	public static String megabytesAvailableAsString(String path) {
  		String out = "";
  		try {
  			File file = new File(path);
  			// The value is truncated to whole megabytes. Any failure returns an empty string,
  			// which callers treat as "do not update".
  			out = ""+(int)megabytesAvailable(file);
  		} catch (Exception e) {
  			
  		}
  		
  		return out;
  	}
  	
  	@SuppressWarnings("deprecation")
  	public static float megabytesAvailable(File f) {
  	    StatFs stat = new StatFs(f.getPath());
  	    // Both factors are widened to long before multiplying; 4096-byte blocks times a million
  	    // blocks already exceeds the int range.
  	    long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
  	    // Divides by 1048576, so for example 52428800 bytes gives 50.0.
  	    return bytesAvailable / (1024.f * 1024.f);
  	}
	
  	
	  public int getScreenOrientation() {
		  Display display = getWindowManager().getDefaultDisplay();
		  // A Configuration orientation at every rotation: the display's rotation alone doesn't
		  // tell portrait from landscape, since ROTATION_90 equals ORIENTATION_PORTRAIT.
		  Configuration config = getResources().getConfiguration();
		  int orientation = config.orientation;

		  if(orientation == Configuration.ORIENTATION_UNDEFINED){  
			  // if height and width are the same, then it is a square
			  if(display.getWidth()==display.getHeight()){ 
				  orientation = Configuration.ORIENTATION_SQUARE;
			  } else { 
				  if(display.getWidth() < display.getHeight()){
					  orientation = Configuration.ORIENTATION_PORTRAIT;
				  } else { 
					  orientation = Configuration.ORIENTATION_LANDSCAPE; 
				  }
			  }
		  }

		  return orientation;
	}
	  
		void autofocus(){
			// The flag is set before requesting focus and cleared in the callback. While it is
			// true, camera-mode clicks are ignored.
			synchronized (sync_focus) {
				isCameraFocusing = true;
			}
			preview.autoFocus( new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus( boolean success, Camera p1 ) {
					synchronized (sync_focus) {
						isCameraFocusing = false;
					}
				}
			} );		
		}
	  
		@Override
		public void onClick( View v ) {
			// Any view not matched by id, including the record button, falls through to the mode
			// checks below.
			if( v.getId() == R.id.buttonRecBack ) {
				//button back clicked
				finish();
			} else if( v.getId() == R.id.buttonRecSettings ) {
				//button settings clicked
				if (mode == 2) {
					TableRow table_row =  (TableRow)findViewById(R.id.tableRowCameraFrames);
					table_row.removeAllViews();
					Intent intent = new Intent( context, CapturedImagesActivity.class );				
					context.startActivity( intent );
				} else {
					openOptionsMenu();
				}
			} else if( v.getId() == R.id.linearLayoutCamera ) {
				/////////////////////////////
				// Trying to autofocus
				/////////////////////////////
				//button camera surface clicked
				if (mode == 2) {
					autofocus();
				}
			} else if( mode == 0 ) {
				/////////////////////////////////////////////
				//video mode
				/////////////////////////////////////////////
				//rec button clicked
				ImageView  rec = (ImageView)findViewById(R.id.buttonRecStop);
				rec.setImageResource(R.drawable.button_rec_round);
				mode = 1;
				preview.startRecording();
			} else if( mode == 1 ) {
				/////////////////////////////////////////////
				//video mode REC button press again
				/////////////////////////////////////////////
				mode = 0;
				// This is recorded before processing starts because onProcessFrame reads it to
				// decide whether to rotate each frame.
				orientationDuringRec = getScreenOrientation();//register orientation to keep track
				preview.stopRecording();
				ImageView  rec = (ImageView)findViewById(R.id.buttonRecStop);
				rec.setImageResource(R.drawable.button_rec_round_no);  
				// The camera is released before extraction begins.
				preview.stopAll(); //release the camera and grab the process	
				onProcessRecording();
			}  else {
				/////////////////////////////////////////////
				///CAMERA mode
				/////////////////////////////////////////////
				//Take photo only if no autofocus is in progress
		        synchronized (sync_focus) {
		            // The click is dropped rather than queued while focusing.
		            if (isCameraFocusing) {
		            	return;
		            }
		        }	
		        
		        //skip while the previous photo is still being processed
		        synchronized (camera_sync) {
		        	// While a capture is pending, further clicks are ignored until onPictureTaken
		        	// clears the flag.
		        	if (disableTakePhoto==false) {
		        		//take photo
		        		disableTakePhoto = true;
		        		preview.takePicture();
		        	}
		        }
			}
		}
	    
	    /**
	     * Restore mode to camera and the UI visual and hooks
	     */
	    private void switchToCameraMode() {
	    	//convert to mode camera
	    	capturedImages = new ArrayList<Bitmap>();
	    	capturedImagesFilenames = new ArrayList<String>();
	    	numCapturedImages = 0;
	    	mode = 2;
	    	
	    	//Set pref properly
		    SharedPreferences prefs = context.getSharedPreferences("PrefsFile", 0);	    					
		    Editor edit = prefs.edit();
		    edit.putLong("cameraMode", 0);
		    edit.commit();
	    	
	    	//fix buttons looks
	    	ImageView  button_rec = (ImageView)findViewById(R.id.buttonRecStop);
	    	button_rec.setImageResource(R.drawable.procamera);
	    	ImageView  button_settings = (ImageView)findViewById(R.id.buttonRecSettings);
	    	button_settings.setImageResource(R.drawable.preview);
	    }
	    
	    /**
	     * Restore mode to video recording
	     */
	    private void switchToVideoMode() {
	    	mode = 0;
	    	// Both lists are cleared, but only capturedImages is checked for null.
	    	if (capturedImages != null) {
	    		capturedImagesFilenames.clear();	    			    		
	    		capturedImages.clear();
	    	}
	    	numCapturedImages = 0;	    	
	    	TableRow table_row =  (TableRow)findViewById(R.id.tableRowCameraFrames);
	    	table_row.removeAllViews();
	    	
	    	//Set pref properly
		    SharedPreferences prefs = context.getSharedPreferences("PrefsFile", 0);	    					
		    Editor edit = prefs.edit();
		    // Quick movie mode does not overwrite the stored cameraMode.
		    if (!quickMovieMode) {
		    	edit.putLong("cameraMode", 1);
		    	edit.commit();
		    }
		    
	    	//fix buttons
	    	ImageView  button_rec = (ImageView)findViewById(R.id.buttonRecStop);
	    	button_rec.setImageResource(R.drawable.button_rec_round_no);
	    	ImageView  button_settings = (ImageView)findViewById(R.id.buttonRecSettings);
	    	button_settings.setImageResource(R.drawable.tool);
	    	
		    //Switch camera button hidden in quickmovie mode
		    ImageView  button_switch_camera = (ImageView)findViewById(R.id.buttonSwitchCamMode);  
		    if (quickMovieMode) {
				button_switch_camera.setVisibility(View.INVISIBLE);
		    }
		    		    
		    //Read width and height from preferences
		    prefs = context.getSharedPreferences("PrefsFile", 0);	    
			// These are re-read so that values capped by fixLiteModeMaxValues or changed in the
			// menu take effect.
			extractFps = (int)prefs.getLong("extractFps", extractFps);
			outputWidth  = (int)prefs.getLong("outputWidth", outputWidth);
			outputHeight = (int)prefs.getLong("outputHeight", outputHeight);
	    }
}
