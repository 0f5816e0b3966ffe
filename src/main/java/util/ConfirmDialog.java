/*
 * Shows a native OK/Cancel alert and reports the pressed button to a Handler.Callback. Only button
 * clicks are wired, so closing a cancelable dialog with back or an outside tap sends no message.
 */
package util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import gmin.app.libsms.R;

/**
 * OK / Cancel dialog; the callback gets a Message whose arg1 is the id of the button pressed
 * (R.id.ok_btn or R.id.cancel_btn).
 */
public class ConfirmDialog {

	public static void show(View view, String title, String text, final Handler.Callback callback, boolean cancelable) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain();
				// Any button other than the positive one (here only Cancel) maps to
				// R.id.cancel_btn. The callback's return value is ignored.
				msg.arg1 = which == DialogInterface.BUTTON_POSITIVE ? R.id.ok_btn : R.id.cancel_btn;
				callback.handleMessage(msg);
			}
		};
		new AlertDialog.Builder(view.getContext())
				.setTitle(title)
				.setMessage(text)
				.setCancelable(cancelable)
				.setPositiveButton(R.string.text_OK, listener)
				.setNegativeButton(R.string.text_Cancel, listener)
				.show();
	}
}
