/*
 * Robolectric tests of the start screen: the promotional dialog and its link, the three buttons
 * that open the camera in two modes or the library, the buy button when billing is reported
 * unsupported, and a purchase report turning PRO on. JUnit makes a new instance per test, so each
 * test gets its own freshly set-up activity, but static state such as the PRO flag and
 * quickMovieMode is shared between them.
 */
package com.sydeza.app.little;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.traxsoft.billing.Consts;
import com.traxsoft.billing.ResponseHandler;

import es.galdetra.gifmaker.ApplicationUtils;
import es.galdetra.gifmaker.GifMakerActivity;
import es.galdetra.gifmaker.SydezaGalleryActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {

	/**
	 * setup takes the activity through create, start and resume, so the first resume has already
	 * happened when a test body runs.
	 */
	private final ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup();
	private final StartScreenActivity activity = controller.get();

	@Test
	public void promoShowsOnFirstResumeAndEvery31stAfterAndOpensItsMarketLink() {
		// That first resume must already have shown the promo.
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(promo.isShowing());
		assertEquals(activity.getString(R.string.kids3dcube_title), shadowOf(promo).getTitle());
		promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.kidscube", market.getDataString());

		// Resumes 2 to 31 must leave the same dialog as the latest one; only resume 32, the 31st
		// after the first, shows a new one.
		for (int resume = 2; resume <= 32; resume++) {
			controller.pause().resume();
			assertEquals(resume == 32, ShadowAlertDialog.getLatestAlertDialog() != promo);
		}
	}

	@Test
	public void buttonsOpenTheCameraInVideoOrPhotoModeAndTheLibrary() {
		activity.findViewById(R.id.buttonMainQuickGif).performClick();
		assertEquals(GifMakerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The quick button sets the static quickMovieMode before the camera screen starts, and the
		// advanced button clears it.
		assertTrue(GifMakerActivity.quickMovieMode);

		activity.findViewById(R.id.buttonMainAdvance).performClick();
		assertEquals(GifMakerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(GifMakerActivity.quickMovieMode);

		activity.findViewById(R.id.buttonMainLibrary).performClick();
		assertEquals(SydezaGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buyShowsBillingNotSupportedWhoseLearnMoreOpensTheLocalHelp() {
		// With the default locale set to Spanish (Mexico), the help link must carry that language
		// and region in lower case.
		Locale.setDefault(new Locale("es", "MX"));
		activity.findViewById(R.id.button_buy).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://support.example.com/billing?hl=es&region=mx", help.getDataString());
	}

	@Test
	public void aReportedProPurchaseTurnsProOnAndHidesBuy() {
		// The flag is static and shared between tests; this test expects it off when it starts.
		assertFalse(ApplicationUtils.isProVersion);
		// A purchase report in the purchased state, as the billing response handler would get it;
		// idling lets any posted handling run before the flag and the buy button are checked.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "promode_item", 1, 0L, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ApplicationUtils.isProVersion);
		assertEquals(View.GONE, activity.findViewById(R.id.button_buy).getVisibility());
	}
}
