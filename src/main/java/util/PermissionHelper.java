package util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

/**
 * Runtime permissions by index: 0 is SEND_SMS, 6 is POST_NOTIFICATIONS. The request code is 3888
 * plus the index.
 */
public class PermissionHelper {
	static final int REQUEST_BASE = 3888;

	static String permission(int index) {
		return index == 6 ? Manifest.permission.POST_NOTIFICATIONS : Manifest.permission.SEND_SMS;
	}

	// true when the permission is not granted
	public static boolean isRequestNeeded(Context context, int index) {
		return context.checkSelfPermission(permission(index)) != PackageManager.PERMISSION_GRANTED;
	}

	public static void request(final Activity activity, Handler handler, final int index) {
		handler.post(new Runnable(){public void run() {
			activity.requestPermissions(new String[] {permission(index)}, REQUEST_BASE + index);
		}});
	}

	// 0 when every permission asked was granted, else 1
	public static int handleResult(Activity activity, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) return 1;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) return 1;
		}
		return 0;
	}
}
