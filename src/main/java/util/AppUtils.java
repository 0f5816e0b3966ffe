/*
 * Keeps the chosen theme id in preferences and maps it to one of five styles, which ActConfig
 * writes and applyTheme reads. It also resolves theme attributes to resource ids or colours, and
 * shows the new-version dialog that can open a download URL.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;

import gmin.app.libsms.R;

public class AppUtils {
	// Theme ids 0 to 4, saved as "ati" in the "athp" preferences
	static final int[] THEMES = {R.style.AppTheme0, R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3, R.style.AppTheme4};

	public static int getThemeId(Context context) {
		// Returns 0 when no theme was ever chosen. The value is not range-checked here, so it must
		// be 0 to 4 for applyTheme to index THEMES.
		return context.getSharedPreferences("athp", Context.MODE_PRIVATE).getInt("ati", 0);
	}

	public static void applyTheme(Activity activity) {
		activity.setTheme(THEMES[getThemeId(activity.getApplicationContext())]);
	}

	static TypedValue resolve(Context context, int attrId) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references down to the final value.
		context.getTheme().resolveAttribute(attrId, value, true);
		return value;
	}

	public static int resolveResourceId(Context context, int attrId) {return resolve(context, attrId).resourceId;}

	public static int resolveColor(Context context, int attrId) {return resolve(context, attrId).data;}

	/**
	 * Tells the user that a new version is out and where to download it; OK opens the URL. The
	 * config version is stored so that the same version is announced once.
	 */
	public static void notifyUpdate(final Activity activity, long configVersion, final String url) {
		// This is written before the dialog shows, so a version counts as announced even when the
		// user presses Cancel.
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putLong(activity.getString(R.string.FCMRC_CONFIG_VERSION), configVersion).commit();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.text_NewVersion) + "\n" + url)
				.setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton(R.string.text_Cancel, null)
				.show();
	}
}
