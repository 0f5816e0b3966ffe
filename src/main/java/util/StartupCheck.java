/*
 * Opens the log database once for writing, which makes DbHelper create its table on the first run,
 * then closes it at once.
 */
package util;

import android.content.Context;

/**
 * Runs when the app starts (the service or the list screen): prepares the sent-SMS log database
 * before its first use.
 */
public class StartupCheck {
	private final Context context;

	public StartupCheck(Context context) {this.context = context;}

	public void start() {
		DbHelper dbHelper = new DbHelper(context);
		dbHelper.getWritableDatabase();
		dbHelper.close();
	}
}
