/*
 * Runs the service with intents built from the start property, then launches the list screen. It
 * prints the header, then each row followed by "--", or "(no messages)" when the log is empty.
 */
package gmin.app.libsms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start (the README's start command; the test run leaves it out): it plays the host's part.
 * Given client input, -Dstart="app name;name;number;text;name;number;text...", it starts
 * CsLibSmsSrvc with the intent that a client app sends, the radio reporting every part sent, then
 * opens the launcher activity of the manifest and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// With no property set, the split gives one empty field, so the service step is skipped
		// and only the screen is printed.
		String[] input = System.getProperty("start", "").split(";");
		// the user has allowed the app to send SMS
		shadowOf(ItemsListActTest.app()).grantPermissions(Manifest.permission.SEND_SMS);
		// The first field is the app name; the rest must come in threes of name, number and text.
		if (input.length > 1) Radio.runService(CsLibSmsSrvcTest.clientIntent(input[0], Arrays.copyOfRange(input, 1, input.length)));

		ItemsListAct screen = ItemsListActTest.launch(new Intent());
		System.out.println("== " + ((TextView) screen.findViewById(R.id.hdr_label)).getText() + " ==");
		LinearLayout rows = ItemsListActTest.rows(screen);
		for (int i = 0; i < rows.getChildCount(); i++) System.out.println(((TextView) rows.getChildAt(i)).getText() + "\n--");
		if (rows.getChildCount() == 0) System.out.println("(no messages)");
	}
}
