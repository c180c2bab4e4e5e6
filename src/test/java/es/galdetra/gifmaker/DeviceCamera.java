package es.galdetra.gifmaker;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The camera device of the tests: a picture stays pending until the test delivers its JPEG bytes. */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	static Camera.PictureCallback pendingJpeg;
	static int picturesTaken;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		pendingJpeg = jpeg;
		picturesTaken++;
	}

	static void deliver(byte[] jpegBytes) {
		Camera.PictureCallback callback = pendingJpeg;
		pendingJpeg = null;
		callback.onPictureTaken(jpegBytes, null);
	}
}
