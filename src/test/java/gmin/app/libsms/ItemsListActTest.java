/*
 * Checks the log list screen against rows written straight to the database: order, text and colour
 * by result, search, deleting one row, clearing all, and reloading on the service's update
 * broadcast. Its helpers app, launch and rows are shared with AppStart and ScreensTest. Every
 * action that reloads is followed by awaitLoad or Radio.await, because loading finishes on later
 * main-looper turns.
 */
package gmin.app.libsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import util.AppUtils;
import util.DbHelper;
import util.ItemsStore;

@RunWith(RobolectricTestRunner.class)
public class ItemsListActTest {
	static Application app() {return RuntimeEnvironment.getApplication();}

	// a log row as the service writes it
	static void addRow(String person, String number, String text, int result, long ts) {
		// Inserted through ItemsStore with its own helper, which is closed right after, so the
		// screen sees the row on its next load.
		ContentValues cv = new ContentValues();
		cv.put(app().getString(R.string.tc_not_sender_pkg), "Client App");
		cv.put(app().getString(R.string.tc_not_result), result);
		cv.put(app().getString(R.string.tc_not_ts), ts);
		cv.put(app().getString(R.string.tc_not_person), person);
		cv.put(app().getString(R.string.tc_not_tel_no), number);
		cv.put(app().getString(R.string.tc_not_msg_text), text);
		DbHelper dbHelper = new DbHelper(app());
		ItemsStore.insert(cv, app(), dbHelper);
		dbHelper.close();
	}

	static long at(int hour, int minute) {
		// Local time on one fixed day with seconds zeroed. Milliseconds keep the current clock's
		// value, which does not matter here because the rows' hours and minutes differ.
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MAY, 5, hour, minute, 0);
		return c.getTimeInMillis();
	}

	// the launcher's intent, the screen through its lifecycle, and its first load
	static ItemsListAct launch(Intent extras) throws Exception {
		// Uses whatever class the manifest marks as the launcher, with the given extras merged in;
		// the cast means that class must be ItemsListAct. setup runs create, start and resume.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ItemsListAct a = (ItemsListAct) Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent.putExtras(extras)).setup().get();
		awaitLoad(a);
		return a;
	}

	static void awaitLoad(Activity a) throws Exception {
		// Loading is over once the progress overlay is GONE.
		Radio.await(() -> a.findViewById(R.id.progress_overlay_rl).getVisibility() == View.GONE);
	}

	static LinearLayout rows(Activity a) {
		return a.findViewById(R.id.data_rows_ll);
	}

	static String rowText(Activity a, int i) {
		return ((TextView) rows(a).getChildAt(i)).getText().toString();
	}

	@Test
	public void listsLoggedMessagesNewestFirst() throws Exception {
		addRow("Ann", "5551234567", "Hello Ann", 0, at(9, 5));
		addRow("Bob", "5557654321", "Hi Bob", 1, at(14, 7));
		ItemsListAct a = launch(new Intent());

		assertEquals(app().getString(R.string.text_SMSreminders), ((TextView) a.findViewById(R.id.hdr_label)).getText().toString());
		assertEquals(2, rows(a).getChildCount());
		// The later row comes first. A row reads status, date, time and client app, then name and
		// number, then the text, with no seconds shown.
		assertEquals("Failed:  5 May 2024  14:07  Client App\n  Bob  ( 5557654321 )\n  : Hi Bob", rowText(a, 0));
		assertTrue(rowText(a, 1).startsWith("Sent:  5 May 2024  09:05  Client App"));
		// Failed rows take textColor_d1 and sent rows take textColor_r1; the two must differ in
		// the default theme to be told apart.
		assertEquals(AppUtils.resolveColor(a, R.attr.textColor_d1), ((TextView) rows(a).getChildAt(0)).getCurrentTextColor());
		assertEquals(AppUtils.resolveColor(a, R.attr.textColor_r1), ((TextView) rows(a).getChildAt(1)).getCurrentTextColor());
		assertNotEquals(AppUtils.resolveColor(a, R.attr.textColor_r1), AppUtils.resolveColor(a, R.attr.textColor_d1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.clear_btn).getVisibility());

		// Switching the system clock to 12-hour and reloading shows 14:07 as "2:07 pm", so the
		// time format is read on each load.
		Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "12");
		a.findViewById(R.id.search_btn).performClick();
		awaitLoad(a);
		assertTrue(rowText(a, 0).startsWith("Failed:  5 May 2024  2:07 pm"));
	}

	@Test
	public void emptyListTurnsFooterIntoOk() throws Exception {
		ItemsListAct a = launch(new Intent());

		assertEquals(0, rows(a).getChildCount());
		// With no rows, the clear button hides and the footer acts as OK, finishing with
		// RESULT_OK.
		assertEquals(View.GONE, a.findViewById(R.id.clear_btn).getVisibility());
		a.findViewById(R.id.ft_menu).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void searchFiltersWholeRowIgnoringCase() throws Exception {
		addRow("Ann", "5551234567", "Hello Ann", 0, at(9, 5));
		addRow("Bob", "5557654321", "Hi Bob", 1, at(14, 7));
		ItemsListAct a = launch(new Intent());

		((EditText) a.findViewById(R.id.search_et)).setText("hello ANN");
		// The query matches the whole shown text, ignoring case. It finds the message text here
		// and the "Failed:" status word next, and an empty query lists every row.
		a.findViewById(R.id.search_btn).performClick();
		awaitLoad(a);
		assertEquals(1, rows(a).getChildCount());
		assertTrue(rowText(a, 0).contains("Ann"));

		((EditText) a.findViewById(R.id.search_et)).setText("failed:");
		a.findViewById(R.id.search_btn).performClick();
		awaitLoad(a);
		assertEquals(1, rows(a).getChildCount());
		assertTrue(rowText(a, 0).contains("Bob"));

		((EditText) a.findViewById(R.id.search_et)).setText("");
		a.findViewById(R.id.search_btn).performClick();
		awaitLoad(a);
		assertEquals(2, rows(a).getChildCount());
	}

	@Test
	public void tappingRowDeletesItAfterOk() throws Exception {
		addRow("Ann", "5551234567", "Hello Ann", 0, at(9, 5));
		addRow("Bob", "5557654321", "Hi Bob", 1, at(14, 7));
		ItemsListAct a = launch(new Intent());

		rows(a).getChildAt(0).performClick();
		// Cancel on the confirm dialog keeps both rows; await with a condition that is already
		// true just runs the main looper once.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Radio.await(() -> true);
		assertEquals(2, rows(a).getChildCount());

		rows(a).getChildAt(0).performClick();
		// OK deletes the tapped newest row, leaving the earlier one on screen and in the database.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Radio.await(() -> rows(a).getChildCount() == 1);
		assertTrue(rowText(a, 0).contains("Ann"));
		assertEquals(1, ItemsStore.getAll(app(), new DbHelper(app())).size());
	}

	@Test
	public void clearAllEmptiesLogAndCancelsNotification() throws Exception {
		addRow("Ann", "5551234567", "Hello Ann", 0, at(9, 5));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted beforehand under 29018, so the test can see that clearing the log also cancels
		// it.
		nm.notify(29018, new Notification());
		ItemsListAct a = launch(new Intent());

		a.findViewById(R.id.clear_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitLoad(a);
		assertEquals(0, rows(a).getChildCount());
		assertTrue(ItemsStore.getAll(app(), new DbHelper(app())).isEmpty());
		assertNull(shadowOf(nm).getNotification(29018));
	}

	@Test
	public void serviceBroadcastReloadsList() throws Exception {
		ItemsListAct a = launch(new Intent());
		// The row is written after the first load, so it shows only once the ".slu" local
		// broadcast makes the screen reload.
		addRow("Ann", "5551234567", "Hello Ann", 0, at(9, 5));

		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(app().getPackageName() + ".slu"));
		Radio.await(() -> rows(a).getChildCount() == 1);
	}
}
