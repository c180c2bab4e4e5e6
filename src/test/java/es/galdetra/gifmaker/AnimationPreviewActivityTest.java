/*
 * Robolectric tests of the animation preview screen. Frames are written as JPEG files through
 * Screens and handed over through the static selectedImages list before the screen is built on
 * them. The tests then read the saved GIF with the desktop ImageIO GIF reader (frame count, delay,
 * size, corner watermark), check the share intents, the speed bar and tap rotation, each effect's
 * pixels on a flat SAND frame, and the ad banner. PRO is a static flag, so every test that changes
 * it sets it back to off.
 */
package es.galdetra.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.ads.AdView;
import com.sydeza.app.little.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationPreviewActivityTest {

	private static final int NAVY = Color.rgb(20, 30, 120);
	/**
	 * Worked values for SAND: inverse 55,95,135, a quarter of it 50,40,30, and grey weighted
	 * 30/59/11 percent 60 + 94.4 + 13.2 = about 168.
	 */
	private static final int SAND = Color.rgb(200, 160, 120);
	private File sydeza;

	@Before
	public void mountStorage() {
		// sydeza is the directory savedGif searches for the written GIF.
		sydeza = Screens.sydeza();
		Screens.start();
	}

	/** A frame of one colour with a 2x2 black square in its top-left corner. */
	private static Bitmap frame(int width, int height, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		for (int i = 0; i < 4; i++) {
			// i % 2 and i / 2 give (0,0), (1,0), (0,1) and (1,1), the 2x2 square.
			bitmap.setPixel(i % 2, i / 2, Color.BLACK);
		}
		return bitmap;
	}

	private static AnimationPreviewActivity preview(Bitmap frame, int count) throws Exception {
		ArrayList<String> files = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			files.add(Screens.frameFile(frame, "frame" + i + ".jpg"));
		}
		// The screen reads its frames from this static list, so it must be set before the activity
		// is built.
		AnimationPreviewActivity.selectedImages = files;
		return Robolectric.buildActivity(AnimationPreviewActivity.class).setup().get();
	}

	private static void assertColour(int expected, int actual) {
		// Each component may differ by up to 12, leaving room for JPEG and GIF colour loss.
		assertEquals(Color.red(expected), Color.red(actual), 12);
		assertEquals(Color.green(expected), Color.green(actual), 12);
		assertEquals(Color.blue(expected), Color.blue(actual), 12);
	}

	private File savedGif() throws Exception {
		// Fails unless exactly one .gif sits in the directory, so tests delete a GIF before saving
		// another.
		File[] gifs = sydeza.listFiles((dir, name) -> name.endsWith(".gif"));
		assertEquals(1, gifs.length);
		return gifs[0];
	}

	@Test
	public void okSavesALoopingGifWatermarkedUnlessProAndAlertsWithoutMedia() throws Exception {
		// Runs once without PRO and once with it; the flag is static, hence the reset after the
		// loop.
		for (boolean pro : new boolean[] { false, true }) {
			ApplicationUtils.setAsProVersion(pro);
			AnimationPreviewActivity activity = preview(frame(30, 40, NAVY), 3);
			activity.findViewById(R.id.buttonOk).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			// The save runs behind a progress dialog; waiting until it closes waits for the file
			// to be written.
			Screens.idleUntil(() -> !progress.isShowing());

			File gif = savedGif();
			// 36 characters of hex digits and hyphens, the length of a UUID string.
			assertTrue(gif.getName().matches("[0-9a-f-]{36}\\.gif"));
			try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
				ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
				reader.setInput(in);
				assertEquals(3, reader.getNumImages(true));
				// Metadata of the third and last frame, in the standard GIF image metadata tree.
				IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(2).getAsTree("javax_imageio_gif_image_1.0");
				// GIF delayTime counts hundredths of a second, so 35 is 0.35 s per frame.
				assertEquals("35", ((IIOMetadataNode) metadata.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
				BufferedImage image = reader.read(2);
				assertEquals(30, image.getWidth());
				assertEquals(40, image.getHeight());
				assertColour(NAVY, image.getRGB(10, 20));
				// (28,38) is the bottom-right corner, where a white mark must show only without
				// PRO; (10,20) lies clear of both the mark and the black square.
				assertColour(pro ? NAVY : Color.WHITE, image.getRGB(28, 38));
			}
			gif.delete();
		}
		ApplicationUtils.setAsProVersion(false);

		AnimationPreviewActivity activity = preview(frame(30, 40, NAVY), 1);
		// Storage is removed after the screen is built, so the save must fail and raise an Error
		// dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.buttonOk).performClick();
		Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Error"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("There was a problem saving"));
	}

	@Test
	public void shareButtonAndMenuWriteTheGifAndOpenTheChooser() throws Exception {
		AnimationPreviewActivity activity = preview(frame(30, 40, NAVY), 2);
		// The same checks run for the share button and for the share menu item.
		for (Runnable share : new Runnable[] {
				() -> activity.findViewById(R.id.buttonShare).performClick(),
				() -> shadowOf(activity).clickMenuItem(R.id.itemShareSydeza) }) {
			share.run();
			// Idling 100 ms of main-looper time lets posted and delayed work finish before the
			// chooser is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("image/gif", send.getType());
			Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
			// The GIF is shared as a file Uri whose path is the saved file.
			assertEquals("file", stream.getScheme());
			assertEquals(savedGif().getPath(), stream.getPath());
		}

		// A GIF that can't be written isn't shared.
		AnimationPreviewActivity failing = preview(frame(30, 40, NAVY), 2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		failing.findViewById(R.id.buttonShare).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(shadowOf(failing).getNextStartedActivity());
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void speedBarSetsTheDelayAndATapTurnsTheFrames() throws Exception {
		AnimationPreviewActivity activity = preview(frame(30, 40, SAND), 2);
		SeekBar speed = activity.findViewById(R.id.seekBarAnimSpeed);
		speed.setProgress(100);
		// setProgress calls no tracking-touch callback, so the test calls onStopTrackingTouch
		// itself, as a finished drag would.
		activity.onStopTrackingTouch(speed);
		assertEquals(50, AnimationPreviewActivity.delay);
		// The delay the bar sets, 50 at progress 100, is also each frame's duration in the
		// animation.
		assertEquals(50, activity.animation.getDuration(0));

		// Loaded frames stand as their files, 30x40; a tap turns them a quarter clockwise, and
		// they stay turned when an effect reloads them.
		assertEquals(30, activity.processedImages.get(0).getWidth());
		activity.findViewById(R.id.animationHolder).performClick();
		for (Bitmap turned : new Bitmap[] { activity.processedImages.get(0), applyEffect(activity, R.id.itemEffectGreyscale) }) {
			assertEquals(40, turned.getWidth());
			assertEquals(30, turned.getHeight());
			// A quarter clockwise turn of a 30x40 frame takes (x,y) to (39-y, x), so the black
			// square at (0..1, 0..1) lands at (38..39, 0..1).
			assertColour(Color.BLACK, turned.getPixel(39, 0));
			assertColour(Color.BLACK, turned.getPixel(38, 1));
			// New (0,0) was (0,39) of the frame, SAND, whose red stays above 100 even in
			// greyscale.
			assertTrue(Color.red(turned.getPixel(0, 0)) > 100);
		}
	}

	private static Bitmap applyEffect(AnimationPreviewActivity activity, int itemId) throws Exception {
		shadowOf(activity).clickMenuItem(itemId);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Effects run behind a progress dialog; the frame is read once it closes.
		Screens.idleUntil(() -> !progress.isShowing());
		return activity.processedImages.get(0);
	}

	@Test
	public void eachEffectGivesThePixelsItsNamePromises() throws Exception {
		// A 16x16 SAND frame with its black 2x2 square, so (8,8) sits in a flat area and (1,0) on
		// the square's edge.
		AnimationPreviewActivity activity = preview(frame(16, 16, SAND), 1);

		Bitmap paper = applyEffect(activity, R.id.itemEffectPaper);
		assertColour(Color.WHITE, paper.getPixel(8, 8));
		// Paper at (1,0): black next to SAND grey 167 gives edge 167, and 255 - 2*167 clamps to 0.
		assertTrue(Color.red(paper.getPixel(1, 0)) < 60);

		Bitmap neon = applyEffect(activity, R.id.itemEffectNeon);
		assertColour(Color.BLACK, neon.getPixel(8, 8));
		// Neon at (1,0): red |0-200| + |0-0| = 200, doubled to 400 and clamped to 255.
		assertTrue(Color.red(neon.getPixel(1, 0)) > 200);

		assertColour(Color.rgb(55, 95, 135), applyEffect(activity, R.id.itemEffectInverse).getPixel(8, 8));

		Bitmap monitor = applyEffect(activity, R.id.itemEffectMonitor);
		assertColour(SAND, monitor.getPixel(8, 8));
		// Row 9 is odd, so it is a scan line at a quarter of SAND; row 8 keeps SAND.
		assertColour(Color.rgb(50, 40, 30), monitor.getPixel(8, 9));

		Bitmap pixelate = applyEffect(activity, R.id.itemEffectPixelate);
		// Matches a 4x4 block of 12 SAND and 4 black pixels: 200*12/16 = 150, 160*12/16 = 120,
		// 120*12/16 = 90, with the whole block one colour.
		assertColour(Color.rgb(150, 120, 90), pixelate.getPixel(0, 0));
		assertEquals(pixelate.getPixel(0, 0), pixelate.getPixel(3, 3));

		assertColour(Color.rgb(168, 168, 168), applyEffect(activity, R.id.itemEffectGreyscale).getPixel(8, 8));

		// Each framed effect keeps the centre SAND yet must move the green of some pixel by more
		// than 30.
		for (int pola : new int[] { R.id.itemEffectPola1, R.id.itemEffectPola2, R.id.itemEffectPola3, R.id.itemEffectPola4,
				R.id.itemEffectPola1_Darken, R.id.itemEffectPola2_Darken, R.id.itemEffectPola3_Darken, R.id.itemEffectPola4_Darken }) {
			Bitmap framed = applyEffect(activity, pola);
			assertColour(SAND, framed.getPixel(8, 8));
			int changed = 0;
			// Starting at 2 skips the black square, which would count as changed with no effect at
			// all.
			for (int x = 2; x < 16; x++) {
				for (int y = 2; y < 16; y++) {
					changed += Math.abs(Color.green(framed.getPixel(x, y)) - Color.green(SAND)) > 30 ? 1 : 0;
				}
			}
			assertTrue(changed > 0);
		}

		// No effect gives back the loaded frame: centre SAND, square still black.
		Bitmap none = applyEffect(activity, R.id.itemImageEffectNone);
		assertColour(SAND, none.getPixel(8, 8));
		assertColour(Color.BLACK, none.getPixel(0, 0));
	}

	@Test
	public void bannerShowsOnlyWithoutPro() throws Exception {
		for (boolean pro : new boolean[] { false, true }) {
			ApplicationUtils.setAsProVersion(pro);
			ViewGroup layout = preview(frame(30, 40, SAND), 1).findViewById(R.id.relativeLayout1);
			boolean banner = false;
			for (int i = 0; i < layout.getChildCount(); i++) {
				// Any AdView among the layout's direct children counts as the banner.
				banner |= layout.getChildAt(i) instanceof AdView;
			}
			assertEquals(!pro, banner);
		}
		ApplicationUtils.setAsProVersion(false);
	}
}
