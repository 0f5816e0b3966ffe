/*
 * Runs CsLibSmsSrvc through Radio with intents shaped like a client's. Each test checks the parts
 * handed to the radio, the notifications by id, the rows written to the log and the update
 * broadcast. A logged result is 0 for sent and 1 for failed. Each test sets which permissions are
 * granted and which part reports fail.
 */
package gmin.app.libsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import util.DbHelper;
import util.Item;
import util.ItemsStore;

@RunWith(RobolectricTestRunner.class)
public class CsLibSmsSrvcTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * nameNumberText is read as consecutive triples, split into the parallel "cn", "tn" and "ts"
	 * lists, so entry i of each list belongs to one message; its length must be a multiple of
	 * three. "an" is left out when appName is null.
	 */
	static Intent clientIntent(String appName, String... nameNumberText) {
		ArrayList<String> cn = new ArrayList<>(), tn = new ArrayList<>(), ts = new ArrayList<>();
		for (int i = 0; i < nameNumberText.length; i += 3) {
			cn.add(nameNumberText[i]); tn.add(nameNumberText[i + 1]); ts.add(nameNumberText[i + 2]);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CsLibSmsSrvc.class);
		if (appName != null) intent.putExtra("an", appName);
		return intent.putStringArrayListExtra("cn", cn).putStringArrayListExtra("tn", tn).putStringArrayListExtra("ts", ts);
	}

	String notificationText(int id) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Null when nothing is posted under that id.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	ArrayList<Item> log() {
		return ItemsStore.getAll(app, new DbHelper(app));
	}

	int[] results(ArrayList<Item> items) {
		int[] r = new int[items.size()];
		// newest first, and the service logs in order within one millisecond at most: sort by id
		items.sort((a, b) -> Long.compare(a.getId(), b.getId()));
		for (int i = 0; i < r.length; i++) r[i] = items.get(i).getValues().getAsInteger(app.getString(R.string.tc_not_result));
		return r;
	}

	@Test
	public void sendsLogsNotifiesAndBroadcasts() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		final int[] broadcasts = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {broadcasts[0]++;}
		}, new IntentFilter(app.getPackageName() + ".slu"));

		CsLibSmsSrvc service = Radio.runService(clientIntent("Client App", "Ann", "5551234567", "Hello Ann"));

		// The service ran in the foreground under id 123 and posted its summary under 128, as
		// "Sent: " followed by name / number : text.
		assertEquals(123, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(Arrays.asList("Hello Ann"), Radio.sentParts);
		assertEquals("Sent: Ann / 5551234567 : Hello Ann", notificationText(128));
		Item item = log().get(0);
		assertEquals("Client App", item.getValues().getAsString(app.getString(R.string.tc_not_sender_pkg)));
		assertEquals("5551234567", item.getValues().getAsString(app.getString(R.string.tc_not_tel_no)));
		assertEquals(0, (int) item.getValues().getAsInteger(app.getString(R.string.tc_not_result)));
		// Exactly one update broadcast is expected per run.
		assertEquals(1, broadcasts[0]);
		// The receiver for sent reports must be registered as not exported.
		assertTrue((Radio.sentReceiverFlags & Context.RECEIVER_NOT_EXPORTED) != 0);

		// a second run's notification opens the list with its own text
		Radio.runService(clientIntent("Client App", "Bob", "5557654321", "Hi Bob"));
		// Reads the summary's content intent after the second run. Its "bd" extra must equal the
		// notification's current text, which shows the pending intent carries the second run's
		// text, not the first.
		Intent open = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(128).contentIntent).getSavedIntent();
		assertEquals(ItemsListAct.class.getName(), open.getComponent().getClassName());
		assertEquals(notificationText(128), open.getStringExtra("bd"));
	}

	@Test
	public void withoutPermissionLogsAllAsFailed() throws Exception {
		// Nothing is granted here, so nothing reaches the radio. The permission error goes under
		// 130, no summary is posted, and both messages are still logged as failed.
		Radio.runService(clientIntent("Client App", "Ann", "5551234567", "Hi", "Bob", "5557654321", "Yo"));

		assertTrue(Radio.sentParts.isEmpty());
		assertEquals(app.getString(R.string.text_PermissionsErr), notificationText(130));
		assertNull(notificationText(128));
		assertTrue(Arrays.equals(new int[] {1, 1}, results(log())));
	}

	@Test
	public void failedCallbackOrBadNumberMarksOnlyThatMessage() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		char[] longText = new char[200];
		Arrays.fill(longText, 'x');

		// a part's sent intent that an earlier run left unsent, for that run's first message
		PendingIntent.getBroadcast(app, 1, new Intent("gmin.app.libsms.SMSSENT").putExtra("si", 0),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		// parts in order: Ann, Bob, Cid (two parts); Dan's number is not a phone number
		Radio.runService(clientIntent("Client App", "Ann", "5551234567", "Hi", "Bob", "5557654321", "Yo",
				"Cid", "5550001111", new String(longText), "Dan", "not a number", "Hey"),
				Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE, Activity.RESULT_OK, SmsManager.RESULT_ERROR_NO_SERVICE);

		// The 200-character text splits into 153 and 47, so four parts go out: one for each of the
		// first two messages, two for the third, and none for the message with the bad number. The
		// reports map in that order: OK, generic failure, OK, no service.
		assertEquals(4, Radio.sentParts.size());
		// A message fails when any of its parts fails, so the third is failed although its first
		// part was OK. The stale intent, never fired, leaves the first message logged as sent.
		assertTrue(Arrays.equals(new int[] {0, 1, 1, 1}, results(log())));
		// The summary has one line per message, in the client's order.
		String[] lines = notificationText(128).split("\n");
		assertTrue(lines[0].startsWith("Sent: Ann") && lines[1].startsWith("Failed: Bob")
				&& lines[2].startsWith("Failed: Cid") && lines[3].startsWith("Failed: Dan"));
	}

	@Test
	public void doesNothingWithoutAppNameOrMessages() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		// First without "an", then with empty lists: the service shows nothing, with no parts, no
		// foreground or summary notification and no rows.
		Radio.runService(clientIntent(null, "Ann", "5551234567", "Hi"));
		Radio.runService(clientIntent("Client App"));

		assertTrue(Radio.sentParts.isEmpty());
		assertNull(notificationText(123));
		assertNull(notificationText(128));
		assertTrue(log().isEmpty());
	}
}
