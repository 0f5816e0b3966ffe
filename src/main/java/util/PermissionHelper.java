/*
 * Queues runtime permission requests for one activity and asks them one at a time. request adds an
 * index and asks only when the queue was empty. handleResult, fed from the activity's result
 * callback, drops the answered index and asks for the next one. The queue and the current activity
 * are static and guarded by the class lock.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Runtime permissions by index: 0 is SEND_SMS, 6 is POST_NOTIFICATIONS. The request code is 3888
 * plus the index.
 */
public class PermissionHelper {
	static final int REQUEST_BASE = 3888;

	static String permission(int index) {
		// Any index other than 6 maps to SEND_SMS.
		return index == 6 ? Manifest.permission.POST_NOTIFICATIONS : Manifest.permission.SEND_SMS;
	}

	// true when the permission is not granted
	public static boolean isRequestNeeded(Context context, int index) {
		return context.checkSelfPermission(permission(index)) != PackageManager.PERMISSION_GRANTED;
	}

	// Android takes one request at a time and cancels a second one at once, so each waits its turn
	static final ArrayList<Integer> waiting = new ArrayList<Integer>();
	static Activity asking = null;

	public static synchronized void request(Activity activity, Handler handler, int index) {
		// A different activity starts a new queue, discarding the indexes queued for the previous
		// one.
		if (asking != activity) {asking = activity; waiting.clear();}
		if (waiting.contains(index)) return;
		waiting.add(index);
		if (waiting.size() == 1) askNext(handler);
	}

	static void askNext(Handler handler) {
		final Activity activity = asking;
		final int index = waiting.get(0);
		// The request is posted rather than called, so the system dialog opens from the handler's
		// looper after the lock is released.
		handler.post(new Runnable(){public void run() {
			activity.requestPermissions(new String[] {permission(index)}, REQUEST_BASE + index);
		}});
	}

	// 0 when every permission asked was granted, else 1
	public static int handleResult(Activity activity, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
		synchronized (PermissionHelper.class) {
			if (asking == activity && waiting.remove(Integer.valueOf(requestCode - REQUEST_BASE)) && !waiting.isEmpty()) askNext(handler);
			if (waiting.isEmpty()) asking = null;
		}
		// An empty result, as for a cancelled request, counts as refused.
		if (grantResults == null || grantResults.length == 0) return 1;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) return 1;
		}
		return 0;
	}
}
