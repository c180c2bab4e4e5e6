package es.galdetra.gifmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * State and helpers shared by every screen: the analytics tracker, the PRO flag and its dialog,
 * the external media check and file extensions.
 */
public class ApplicationUtils {

	public static boolean isProVersion = false;
	private static GoogleAnalyticsTracker tracker;

	public static void createGoogleAnalyticsTracker(String accountId, Context context) {
		tracker = new GoogleAnalyticsTracker(accountId, context);
	}

	public static GoogleAnalyticsTracker getAnalyticsTracker() {
		return tracker;
	}

	public static void setAsProVersion(boolean pro) {
		isProVersion = pro;
	}

	public static boolean checkForProVersion(boolean showDialog, Activity activity) {
		return checkForProVersion(showDialog, activity, null);
	}

	/**
	 * Returns whether PRO is on. When it is not and showDialog is set, tells the user that the
	 * feature needs the PRO version, with the given message or the default one.
	 */
	public static boolean checkForProVersion(boolean showDialog, Activity activity, String message) {
		if (!isProVersion && showDialog) {
			if (message == null) {
				message = activity.getString(R.string.feature_limited) + " " + activity.getString(R.string.feature_get_pro);
			}
			AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
			alertDialog.setTitle(activity.getString(R.string.feature_proversion_label));
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.setMessage(message);
			alertDialog.show();
		}
		return isProVersion;
	}

	/** True when external storage is mounted and writable. */
	public static boolean checkExternalMedia() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** What follows the last dot of the path, or an empty string. */
	public static String extension(String path) {
		int dot = path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(dot + 1);
	}
}
