/*
 * Robolectric tests of the camera screen, each opened from a start-screen button the way the app
 * opens it. They cover photo capture, quick-GIF recording with frame extraction, the options
 * menu's stored sizes, frame rates and effects, and the free-space indicator. The tests take
 * photos through DeviceCamera's counter and its deliver call, and copy recordings in from
 * src/test/resources where the recorder would have written them. Because extraction runs off the
 * main thread, the tests wait with Screens.idleUntil.
 */
package es.galdetra.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sydeza.app.little.R;
import com.sydeza.app.little.StartScreenActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GifMakerActivityTest {

	/**
	 * The external folder where the screen writes frames and recordings; it is created while
	 * storage is mounted.
	 */
	private File sydeza;
	private StartScreenActivity start;

	/**
	 * Storage is marked mounted before the start screen is built, so every camera screen opened
	 * from it finds media available.
	 */
	@Before
	public void mountStorage() {
		sydeza = Screens.sydeza();
		start = Screens.start();
	}

	/**
	 * Opens GifMakerActivity from the given start button, then calls surfaceCreated on every
	 * callback registered on the preview's fake holder, because that holder sends no surface
	 * events of its own.
	 */
	private GifMakerActivity camera(int startButton) {
		GifMakerActivity activity = Screens.open(start, startButton, GifMakerActivity.class);
		RecorderPreview preview = preview(activity);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return activity;
	}

	/**
	 * Assumes the preview is the first child of linearLayoutCamera; the cast fails if the layout
	 * puts another view first.
	 */
	private static RecorderPreview preview(GifMakerActivity activity) {
		return (RecorderPreview) ((LinearLayout) activity.findViewById(R.id.linearLayoutCamera)).getChildAt(0);
	}

	/**
	 * Reads a private field of the preview, not of the activity. The type is taken from the
	 * assignment, so a mismatch shows up as a ClassCastException in the caller.
	 */
	private static <T> T field(GifMakerActivity activity, String name) {
		return ReflectionHelpers.getField(preview(activity), name);
	}

	/**
	 * Must be the same name and mode the activity uses, or the test reads an empty file of
	 * defaults.
	 */
	private static SharedPreferences prefs(GifMakerActivity activity) {
		return activity.getSharedPreferences("PrefsFile", 0);
	}

	@Test
	public void photoModeTakesOnePictureAtATimeNotWhileFocusingAndSavesItRotated() {
		GifMakerActivity activity = camera(R.id.buttonMainAdvance);
		// The counter is static and outlives earlier screens, so it is reset before counting.
		DeviceCamera.picturesTaken = 0;
		activity.findViewById(R.id.buttonRecStop).performClick();
		// A second press while a picture is still pending takes no new picture.
		activity.findViewById(R.id.buttonRecStop).performClick();
		assertEquals(1, DeviceCamera.picturesTaken);

		// A 640x480 landscape shot is turned to 480x640 and halved to the default 240x320 output.
		DeviceCamera.deliver(Screens.jpeg(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(1, ((TableRow) activity.findViewById(R.id.tableRowCameraFrames)).getChildCount());
		String frame = new File(sydeza, "rec_temp0.jpg").getPath();
		assertEquals(Arrays.asList(frame), GifMakerActivity.capturedImagesFilenames);
		Bitmap saved = BitmapFactory.decodeFile(frame);
		assertEquals(240, saved.getWidth());
		assertEquals(320, saved.getHeight());

		// Tapping the camera area starts autofocus; until its callback arrives, the record button
		// takes no picture.
		activity.findViewById(R.id.linearLayoutCamera).performClick();
		activity.findViewById(R.id.buttonRecStop).performClick();
		assertEquals(1, DeviceCamera.picturesTaken);
		// The Camera object lives on the preview, so it is read through field().
		Camera camera = field(activity, "camera");
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		activity.findViewById(R.id.buttonRecStop).performClick();
		assertEquals(2, DeviceCamera.picturesTaken);
		// The smallest size's frame is saved and listed too.
		shadowOf(activity).clickMenuItem(R.id.item160x120);
		DeviceCamera.deliver(Screens.jpeg(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(2, ((TableRow) activity.findViewById(R.id.tableRowCameraFrames)).getChildCount());
		assertEquals(new File(sydeza, "rec_temp1.jpg").getPath(), GifMakerActivity.capturedImagesFilenames.get(1));
		// With the 160x120 size, 640x480 turns to 480x640 and scales to 120x160, so the height is
		// 160.
		assertEquals(160, BitmapFactory.decodeFile(GifMakerActivity.capturedImagesFilenames.get(1)).getHeight());
		shadowOf(activity).clickMenuItem(R.id.item320x240);

		// In photo mode the settings button opens the list of captured images.
		activity.findViewById(R.id.buttonRecSettings).performClick();
		assertEquals(CapturedImagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quickGifRecordsExtractsFramesAndOpensThePreview() throws Exception {
		GifMakerActivity activity = camera(R.id.buttonMainQuickGif);
		// The first press starts a MediaRecorder writing test02.mp4 in the storage folder.
		activity.findViewById(R.id.buttonRecStop).performClick();
		MediaRecorder recorder = field(activity, "recorder");
		assertEquals(new File(sydeza, "test02.mp4").getPath(), shadowOf(recorder).getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

		// The device's footage: a 2 second clip, extracted at the default 2 frames a second.
		Files.copy(Paths.get("src/test/resources/test02.mp4"), new File(sydeza, "test02.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The second press stops and drops the recorder and shows a progress dialog. Extraction
		// then runs while idleUntil drives the main looper until the preview screen is started.
		activity.findViewById(R.id.buttonRecStop).performClick();
		assertNull(field(activity, "recorder"));
		Dialog progress = ShadowDialog.getLatestDialog();
		Screens.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

		// The progress dialog is closed before the preview opens.
		assertFalse(progress.isShowing());
		assertEquals(AnimationPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// 2 seconds at 2 frames a second gives 4 frames, rec_temp0 to rec_temp3. The missing
		// rec_temp4 shows no extra frame is written.
		assertEquals(4, AnimationPreviewActivity.selectedImages.size());
		for (int i = 0; i < 4; i++) {
			String frame = new File(sydeza, "rec_temp" + i + ".jpg").getPath();
			assertEquals(frame, AnimationPreviewActivity.selectedImages.get(i));
			// Recorded in portrait: turned and scaled to the 240x320 output, as photos are.
			Bitmap saved = BitmapFactory.decodeFile(frame);
			assertEquals(240, saved.getWidth());
			assertEquals(320, saved.getHeight());
		}
		assertFalse(new File(sydeza, "rec_temp4.jpg").exists());

		// Back from the preview the surface is made again; a second recording writes a 1 second clip,
		// as the device does, only when a recorder was started.
		RecorderPreview preview = preview(activity);
		// A destroy followed by a create, as happens when the screen is left and shown again.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(preview.getHolder());
			callback.surfaceCreated(preview.getHolder());
		}
		activity.findViewById(R.id.buttonRecStop).performClick();
		if (field(activity, "recorder") != null) {
			Files.copy(Paths.get("src/test/resources/test02-1s.mp4"), new File(sydeza, "test02.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		activity.findViewById(R.id.buttonRecStop).performClick();
		Screens.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// 1 second at 2 frames a second gives 2 frames.
		assertEquals(2, AnimationPreviewActivity.selectedImages.size());
	}

	@Test
	public void quickGifAlertsWhenNoFootageCanBeReadAndKeepsLandscapeFramesUnturned() throws Exception {
		// Landscape resources and a display turned 90 degrees make the recording count as
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		GifMakerActivity activity = camera(R.id.buttonMainQuickGif);
		activity.findViewById(R.id.buttonRecStop).performClick();
		// No footage has been copied in this test, so extraction finds nothing to read. The
		// progress dialog closes, an "Error" alert appears and no screen is started.
		activity.findViewById(R.id.buttonRecStop).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Screens.idleUntil(() -> !progress.isShowing());
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A fresh screen from the same start screen, this time with footage in place.
		GifMakerActivity again = camera(R.id.buttonMainQuickGif);
		Files.copy(Paths.get("src/test/resources/test02.mp4"), new File(sydeza, "test02.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
		again.findViewById(R.id.buttonRecStop).performClick();
		again.findViewById(R.id.buttonRecStop).performClick();
		Screens.idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		// Recorded in landscape: the frames stay as the 160x120 footage has them.
		assertEquals(160, BitmapFactory.decodeFile(AnimationPreviewActivity.selectedImages.get(0)).getWidth());
	}

	@Test
	public void optionsMenuStoresSizesAndFpsWithProLimitsAndAppliesSupportedEffects() {
		GifMakerActivity activity = camera(R.id.buttonMainQuickGif);
		// The menu is built and prepared by hand so the checked state is visible; 2 fps is the
		// default.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.item2fps).isChecked());

		shadowOf(activity).clickMenuItem(R.id.item160x120);
		// Choosing 160x120 stores 120, the smaller side, under "outputWidth".
		assertEquals(120, prefs(activity).getLong("outputWidth", 0));
		shadowOf(activity).clickMenuItem(R.id.item4fps);
		assertEquals(4, prefs(activity).getLong("extractFps", 0));

		// Without PRO, 640x480 and 8 fps bring up the PRO alert and leave both stored values as
		// they were.
		shadowOf(activity).clickMenuItem(R.id.item640x480);
		shadowOf(activity).clickMenuItem(R.id.item8fps);
		assertEquals(activity.getString(R.string.feature_proversion_label), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(120, prefs(activity).getLong("outputWidth", 0));
		assertEquals(4, prefs(activity).getLong("extractFps", 0));
		// The PRO flag is static, so it is set back to lite afterwards for the rest of the test.
		ApplicationUtils.setAsProVersion(true);
		shadowOf(activity).clickMenuItem(R.id.item640x480);
		shadowOf(activity).clickMenuItem(R.id.item8fps);
		assertEquals(480, prefs(activity).getLong("outputWidth", 0));
		assertEquals(8, prefs(activity).getLong("extractFps", 0));
		ApplicationUtils.setAsProVersion(false);

		// The camera lists no supported effects yet, so sepia is refused with an alert.
		shadowOf(activity).clickMenuItem(R.id.itemSepia);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not supported by your device", shadowOf(alert).getMessage());
		Camera camera = field(activity, "camera");
		Camera.Parameters parameters = camera.getParameters();
		// "effect-values" lists the supported color effects. Once mono is added, choosing it shows
		// no new alert and sets the effect.
		parameters.set("effect-values", "none,mono");
		camera.setParameters(parameters);
		shadowOf(activity).clickMenuItem(R.id.itemMono);
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Camera.Parameters.EFFECT_MONO, camera.getParameters().getColorEffect());

		// Values above the lite limits are capped when the camera screen starts without PRO.
		GifMakerActivity again = camera(R.id.buttonMainQuickGif);
		// The stored 480 is capped to 240 and 8 fps to 4.
		assertEquals(240, prefs(again).getLong("outputWidth", 0));
		assertEquals(4, prefs(again).getLong("extractFps", 0));
	}

	@Test
	public void spaceIndicatorShowsMegabytesLeftAndMissingMediaAlerts() {
		// 2560 available blocks, at the shadow's default 4096-byte block size, is 10,485,760
		// bytes, shown as 10 MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 2560);
		GifMakerActivity activity = camera(R.id.buttonMainAdvance);
		assertEquals("10 MB left", ((TextView) activity.findViewById(R.id.textViewAvailableSpaceIndicator)).getText().toString());

		// With media removed, opening a new camera screen shows the external-media alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		camera(R.id.buttonMainAdvance);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("External media not available"));
	}
}
