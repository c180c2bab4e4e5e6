/*
 * Plays an animated GIF from a file path. The constructor reads the whole file into memory and
 * decodes it with android.graphics.Movie, and each onDraw picks a frame from the uptime clock and
 * stretches it to the view's size. The view animates only while something keeps calling invalidate
 * on it.
 */
package es.galdetra.gifmaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

	long moviestart;
	Movie movie;

	 /** Creates new GifView */
	 public GifView(Context context, String filename) {
	   super(context);      
	   InputStream is=null;
	   // If the file cannot be opened, the stream stays null, streamToBytes returns null and movie
	   // stays null, so onDraw draws nothing.
	   try {is=new FileInputStream(filename);} catch (Exception e) {;}
	   byte[] array=streamToBytes(is);
	   if(array != null)
		   movie=Movie.decodeByteArray(array, 0, array.length);
	 }

	 /** Overriden method to draw the surface */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	    if (movie != null) {
	    	try {
	    		long now=SystemClock.uptimeMillis();
	    		if (moviestart == 0) { moviestart = now; }
	    		// dur is at least 2 even for a zero-length movie, and the clock runs at 0.3 speed,
	    		// e.g. duration 1000 and uptime 10000 ms give 3000 % 1001 = 998.
	    		int dur = Math.max(movie.duration(), 1)+1;
	    		int pos = (int)(now * 0.3 % dur);
	    		movie.setTime(pos);
	    		// Width and height are scaled separately, so the frame fills the view without
	    		// keeping its aspect ratio.
	    		float ratioWidth = (float)getWidth()/(float)movie.width();
		        float ratioHeight = (float)getHeight()/(float)movie.height();
		        canvas.scale(ratioWidth,ratioHeight);
	    		movie.draw(canvas,0,0);	
	    	} catch (Exception e) {
				Log.e("GifMaker",e.getMessage());
				e.printStackTrace();
			}
		}    
	}
	
	/**
	 * Reads to the end of the stream in 1 KB chunks; on an IOException it returns the bytes read
	 * so far.
	 */
	private static byte[] streamToBytes(InputStream is) {
        if (is == null) {
                return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        try {
	        while ((len = is.read(buffer)) >= 0) {
	                os.write(buffer, 0, len);
	        }
	        is.close();
        } catch (IOException e) {
	        ;
        }
        return os.toByteArray();
    }

}
