package es.galdetra.gifmaker;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Camera preview of the camera screen. It opens the camera, shows its preview once the surface
 * exists, takes pictures (camera mode 0) and records video into test02.mp4 of the scratch
 * directory (camera mode 1).
 */
public class RecorderPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;
	private MediaRecorder recorder;
	private Camera.PictureCallback takenPictureCallback;
	private final String outputFile;
	private int captureSpeed;
	private final int cameraMode;

	public RecorderPreview(GifMakerActivity activity, int cameraMode) {
		super(activity);
		this.cameraMode = cameraMode;
		outputFile = activity.scratchFullDirectoryName + "/test02.mp4";
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		openCamera();
	}

	/** Opens the camera, also again when the surface comes back after stopAll released it. */
	private void openCamera() {
		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setRecordingHint(cameraMode == 1);
		camera.setParameters(parameters);
		// The screen is portrait and the camera sensor landscape.
		camera.setDisplayOrientation(90);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera == null) {
				openCamera();
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("GifMaker", "Camera preview failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public void setTakenPictureCallback(Camera.PictureCallback callback) {
		takenPictureCallback = callback;
	}

	/** The JPEG of the picture goes to the taken-picture callback. */
	public void takePicture() {
		camera.takePicture(null, null, takenPictureCallback);
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void autoFocus(Camera.AutoFocusCallback callback) {
		camera.autoFocus(callback);
	}

	/** Frames per second the frames are extracted at, and so the rate the video is recorded at. */
	public void setCaptureSpeed(int fps) {
		captureSpeed = fps;
	}

	/** Applies the colour effect and returns true when the camera supports it, else false. */
	public boolean setColorEffect(String effect) {
		Camera.Parameters parameters = camera.getParameters();
		List<String> supported = parameters.getSupportedColorEffects();
		if (supported == null || !supported.contains(effect)) {
			return false;
		}
		parameters.setColorEffect(effect);
		camera.setParameters(parameters);
		return true;
	}

	public void startRecording() {
		try {
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoFrameRate(captureSpeed);
			// The camera records landscape: the output size turned a quarter.
			recorder.setVideoSize(GifMakerActivity.outputHeight, GifMakerActivity.outputWidth);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(outputFile);
			recorder.setPreviewDisplay(getHolder().getSurface());
			recorder.setOrientationHint(90);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e("GifMaker", "Recording failed to start", e);
		}
	}

	public void stopRecording() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			camera.lock();
		}
	}

	/** Releases the recorder and the camera. */
	public void stopAll() {
		stopRecording();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
