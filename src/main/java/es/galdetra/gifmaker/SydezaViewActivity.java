/*
 * Shows one saved GIF full screen and lets the user go back, share it or delete it. The path
 * arrives as an intent extra from SydezaGalleryActivity and feeds a GifView. A background thread
 * posts invalidate calls to the UI thread so the view keeps redrawing, and onDestroy stops that
 * thread. Deleting asks for confirmation first, then removes the file and closes the screen.
 */
package es.galdetra.gifmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class SydezaViewActivity extends Activity implements View.OnClickListener {

	/**
	 * File path from the intent; share and delete both act on it.
	 */
	String path;
	GifView view;
	Thread redraw;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sydeza_view);			
	
		// Set up listeners
		ImageView buttonBack = (ImageView)findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(this);
		ImageView buttonShare = (ImageView)findViewById(R.id.buttonShare);
		buttonShare.setOnClickListener(this);
		ImageView buttonDelete = (ImageView)findViewById(R.id.buttonDelete);
		buttonDelete.setOnClickListener(this);
		
		// Get the path
		path= getIntent().getExtras().getString("es.galdetra.sydeza.extras.path");
		
	    // A path that cannot be read leaves the view blank rather than failing.
	    view=new GifView(this, path);
	    RelativeLayout holder= (RelativeLayout)findViewById(R.id.gifHolder);
	    holder.addView(view, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
	    // Periodically redraw the view to animate the GIF
	    final Handler handler = new Handler();
	    // A background thread posts an invalidate to the UI thread every 50 ms, about 20 frames
	    // per second, so the GIF keeps animating. The loop ends once onDestroy interrupts the
	    // thread.
	    redraw = new Thread() {
	        public void run() {
	            // The interrupt flag is the only exit from this loop.
	            while (true && !Thread.currentThread().isInterrupted()) {
	                handler.post(new Runnable() {
	                    // handler was created on the UI thread in onCreate, so invalidate runs
	                    // there.
	                    public void run() {
	                    	view.invalidate();
	                    }    
	                });  
	                try { Thread.sleep(50); } 
	                catch (InterruptedException e) { Thread.currentThread().interrupt();  }
	            }
	        }
	    };
	    redraw.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the redraw loop, which would otherwise run on and keep this screen alive.
		redraw.interrupt();
	}

	@Override
	protected void onResume() {
		super.onResume();			
        ApplicationUtils.getAnalyticsTracker().trackPageView("/SydezaViewActivity");
	}
	
    /**
     * delete's boolean result is ignored, and the screen closes either way.
     */
    void delete(String path){
        File file = new File(path);  
        file.delete();
    }	

	@Override
	public void onClick(View v) {
	
		if(v.getId()== R.id.buttonShare) {
			// Share the image		
			shareFilePathActivity(path);
		} 
		else if(v.getId() == R.id.buttonBack) {
			finish();
		}
		else if(v.getId() == R.id.buttonDelete) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.label_delete));
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setMessage(getString(R.string.label_delete_question));
			// setButton2 sets the negative button and setButton the positive one.
			alertDialog.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {			    	  
			    	  alertDialog.dismiss();
			    }
			});
			alertDialog.setButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {			     
				public void onClick(DialogInterface dialog, int which) {		
					// The gallery rebuilds its list on resume, so the deleted file drops off it
					// once this screen finishes.
					delete(path);
					alertDialog.dismiss();
					finish();
			    }
			});
			alertDialog.show();
		}
	}

	void shareFilePathActivity(String path) {
	    Uri screenshotUri = Uri.parse("file://" + path);	    
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sydeza share");				        
	    emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
	    // The image/gif type decides which apps the chooser offers.
	    emailIntent.setType("image/gif");
	    startActivity(Intent.createChooser(emailIntent,  getString(R.string.share_label)));
	}
}
