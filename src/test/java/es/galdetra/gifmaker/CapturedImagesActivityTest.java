/*
 * Robolectric tests of the frame picker, opened from the camera screen after eight photos are
 * taken. They cover badges that number picks in pick order, the six-frame limit without PRO,
 * handing the picks to the preview, select all and select none, adding a gallery image that is
 * stored at the frame size, the limit on adding, and back discarding the captured frames. badge
 * reads the first TextView child of a grid cell, which is absent on an unpicked cell.
 */
package es.galdetra.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.sydeza.app.little.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CapturedImagesActivityTest {

	private File sydeza;
	private CapturedImagesActivity picker;
	private GridView grid;

	/** Eight photos taken in the camera screen, whose preview button opens the picker. */
	@Before
	public void takeEightPhotos() {
		sydeza = Screens.sydeza();
		GifMakerActivity camera = Screens.open(Screens.start(), R.id.buttonMainAdvance, GifMakerActivity.class);
		byte[] photo = Screens.jpeg(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 8; i++) {
			// Each press of the rec button followed by a delivered JPEG yields one photo, so eight
			// rounds give rec_temp0 to rec_temp7.
			camera.findViewById(R.id.buttonRecStop).performClick();
			DeviceCamera.deliver(photo);
		}
		picker = Screens.open(camera, R.id.buttonRecSettings, CapturedImagesActivity.class);
		grid = picker.findViewById(R.id.gridViewCapturedItems);
		Screens.idle();
		assertEquals(8, grid.getChildCount());
	}

	private String frame(int n) {
		return new File(sydeza, "rec_temp" + n + ".jpg").getPath();
	}

	private void tap(int position) {
		// Goes through the grid's item click listener with the cell view, its position and its id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		Screens.idle();
	}

	private void click(int id) {
		picker.findViewById(id).performClick();
		Screens.idle();
	}

	/** The order badge of the cell, or null when it has none. */
	private String badge(int position) {
		SelectableFrameLayout cell = (SelectableFrameLayout) grid.getChildAt(position);
		for (int i = 0; i < cell.getChildCount(); i++) {
			if (cell.getChildAt(i) instanceof TextView) {
				return ((TextView) cell.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void picksAreNumberedInPickOrderUpToSixWithoutProAndPreviewTakesThem() {
		tap(2);
		tap(0);
		tap(4);
		// Badges follow tap order, not position: taps on 2, 0 and 4 give them 1, 2 and 3.
		assertEquals(Arrays.asList("2", null, "1", null, "3"), Arrays.asList(badge(0), badge(1), badge(2), badge(3), badge(4)));
		tap(0);
		// Unpicking 0 renumbers the rest, so 2 becomes 1 and 4 becomes 2.
		assertEquals(Arrays.asList(null, "1", "2"), Arrays.asList(badge(0), badge(2), badge(4)));

		tap(5);
		tap(6);
		tap(1);
		tap(3);
		tap(7);
		// After 5, 6, 1 and 3 six frames are picked; tapping 7 is refused with the frames-limit
		// message and leaves it without a badge.
		assertEquals(picker.getString(R.string.feature_frames_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(badge(7));

		click(R.id.buttonPreview);
		assertEquals(AnimationPreviewActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		// The preview receives the file paths in badge order, not grid order.
		assertEquals(Arrays.asList(frame(2), frame(4), frame(5), frame(6), frame(1), frame(3)), AnimationPreviewActivity.selectedImages);

		click(R.id.buttonSelectNone);
		for (int i = 0; i < 8; i++) {
			assertNull(badge(i));
		}
		click(R.id.buttonSelectAll);
		for (int i = 0; i < 8; i++) {
			// Select all numbers the cells by position, 1 to 8.
			assertEquals(String.valueOf(i + 1), badge(i));
		}
		tap(0);
		// Unpicking 0 after select all moves every later badge down by one, so cell 1 shows 1 and
		// cell 7 shows 7.
		assertEquals(Arrays.asList(null, "1", "7"), Arrays.asList(badge(0), badge(1), badge(7)));
	}

	@Test
	public void aGalleryImageJoinsTheGridAtTheFrameSizeAndAThirdAddNeedsPro() throws Exception {
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The content resolver serves a 100x50 JPEG for this Uri.
		shadowOf(picker.getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(Screens.jpeg(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888))));
		click(R.id.buttonAddImage);
		ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
		// The add button starts a chooser that wraps a GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Returning the Uri as the chooser's result adds the image as the ninth frame.
		shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Screens.idle();

		assertEquals(9, grid.getChildCount());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(frame(8), bounds);
		assertEquals(240, bounds.outWidth);
		// The added image is stored at 240x320 whatever its own 100x50 size.
		assertEquals(320, bounds.outHeight);
		// The new file is appended to the static captured list as rec_temp8.
		assertEquals(frame(8), GifMakerActivity.capturedImagesFilenames.get(8));

		click(R.id.buttonAddImage);
		// A second add still opens the chooser.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(picker).getNextStartedActivityForResult().intent.getAction());
		// Drains the queue of started activities so that the final null check sees only what the
		// third press starts.
		while (shadowOf(picker).getNextStartedActivityForResult() != null) {
			// The screens started before.
		}
		click(R.id.buttonAddImage);
		// The third add is refused without PRO and shows the add-image-limit message.
		assertNull(shadowOf(picker).getNextStartedActivityForResult());
		assertEquals(picker.getString(R.string.feature_add_image_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backDiscardsTheCapturedFrames() {
		click(R.id.buttonBackActivity);
		assertTrue(picker.isFinishing());
		// Back also empties the static captured list.
		assertTrue(GifMakerActivity.capturedImagesFilenames.isEmpty());
	}
}
