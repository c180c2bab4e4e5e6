/*
 * Robolectric tests of the GIF library and the single-GIF viewer. GIFs are written with ImageIO
 * into the storage folder and the library is opened from the start screen. The tests check that
 * the library arranges the GIFs in rows and that a tap opens the viewer with the file's path. For
 * the viewer they check the share intent, the delete confirmation for both answers, and that the
 * redraw thread ends when the screen is destroyed.
 */
package es.galdetra.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.sydeza.app.little.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SydezaGalleryActivityTest {

	@Test
	public void libraryListsTheGifsThreeARowAndATapOpensTheViewer() throws Exception {
		File sydeza = Screens.sydeza();
		Set<String> gifs = new HashSet<String>();
		for (int i = 0; i < 4; i++) {
			File gif = new File(sydeza, "saved" + i + ".gif");
			ImageIO.write(new BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB), "gif", gif);
			gifs.add(gif.getPath());
		}
		// A JPEG frame sits beside the GIFs; since the listed set must equal the GIF set, it must
		// not be listed.
		Screens.frameFile(Bitmap.createBitmap(24, 32, Bitmap.Config.ARGB_8888), "rec_temp0.jpg");

		SydezaGalleryActivity library = Screens.open(Screens.start(), R.id.buttonMainLibrary, SydezaGalleryActivity.class);
		TableLayout table = library.findViewById(R.id.gifgallery_tableLayout);
		TableRow first = (TableRow) table.getChildAt(0);
		// Four GIFs fill a row of 3 and then a row of 1.
		assertEquals(3, first.getChildCount());
		assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());
		Set<String> listed = new HashSet<String>();
		for (int row = 0; row < table.getChildCount(); row++) {
			for (int i = 0; i < ((TableRow) table.getChildAt(row)).getChildCount(); i++) {
				listed.add(((SydezaGalleryActivity.ClickableItem) ((TableRow) table.getChildAt(row)).getChildAt(i)).getPath());
			}
		}
		// Sets are compared so the order of listing does not matter.
		assertEquals(gifs, listed);

		String path = ((SydezaGalleryActivity.ClickableItem) first.getChildAt(0)).getPath();
		first.getChildAt(0).performClick();
		SydezaViewActivity viewer = Screens.next(library, SydezaViewActivity.class);
		// The viewer receives the tapped item's path under this extra key.
		assertEquals(path, viewer.getIntent().getStringExtra("es.galdetra.sydeza.extras.path"));
	}

	@Test
	public void viewerSharesAndDeletesOnlyAfterConfirming() throws Exception {
		File gif = new File(Screens.sydeza(), "saved.gif");
		ImageIO.write(new BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB), "gif", gif);
		// The viewer is opened directly with the path extra, without the library.
		Intent open = new Intent(Screens.start(), SydezaViewActivity.class).putExtra("es.galdetra.sydeza.extras.path", gif.getPath());
		ActivityController<SydezaViewActivity> controller = Robolectric.buildActivity(SydezaViewActivity.class, open).setup();
		SydezaViewActivity viewer = controller.get();

		viewer.findViewById(R.id.buttonShare).performClick();
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/gif", send.getType());
		assertEquals(Uri.parse("file://" + gif.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The negative answer comes first so the file still exists for the positive pass;
		// reversing the order would fail the exists check.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			viewer.findViewById(R.id.buttonDelete).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(viewer.getString(R.string.label_delete_question), shadowOf(confirm).getMessage());
			assertTrue(gif.exists());
			confirm.getButton(button).performClick();
			// Runs the main-looper work queued by the button before checking.
			Screens.idle();
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE, gif.exists());
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, viewer.isFinishing());
		}
		// The redraw thread ends with the screen.
		controller.destroy();
		// redraw is the viewer's thread; it gets up to one second to stop after destroy.
		viewer.redraw.join(1000);
		assertFalse(viewer.redraw.isAlive());
	}
}
