/*
 * The static lists and flags are shared by every run and cleared only by runService, so tests read
 * them after a run and before the next one. await is also the looper pump that the screen tests
 * use.
 */
package gmin.app.libsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the device's radio (Robolectric has no SMS service). It divides texts, keeps every sent PendingIntent of every message, and
 * runs CsLibSmsSrvc as Android does, reporting each part's sent result.
 */
@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {
	static final List<PendingIntent> sentIntents = Collections.synchronizedList(new ArrayList<PendingIntent>());
	static final List<String> sentParts = Collections.synchronizedList(new ArrayList<String>());
	static int sentReceiverFlags;	// as registered while sending

	// GSM 7-bit: one part up to 160 characters, else parts of 153
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		// For example, 160 characters stay one part, while 200 become parts of 153 and 47; empty
		// text yields no parts.
		int size = text.length() <= 160 ? 160 : 153;
		for (int i = 0; i < text.length(); i += size) parts.add(text.substring(i, Math.min(text.length(), i + size)));
		return parts;
	}

	@Implementation
	protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
		sentParts.addAll(parts);
		// Records the flags of whichever registered receiver listens for the sent-report action;
		// if there are several, the last one listed wins.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.intentFilter.hasAction("gmin.app.libsms.SMSSENT")) sentReceiverFlags = w.flags;
		// The intents are only recorded here, and runService fires them afterwards; delivery
		// intents are ignored.
		sentIntents.addAll(sent);
	}

	/** Starts the service with the client's intent; part n of all sent reports results[n], else RESULT_OK. */
	static CsLibSmsSrvc runService(Intent intent, int... results) throws Exception {
		sentIntents.clear();
		sentParts.clear();
		// Flags 0 and start id 1 for the single start command.
		ServiceController<CsLibSmsSrvc> service = Robolectric.buildService(CsLibSmsSrvc.class, intent).create().startCommand(0, 1);
		final int[] fired = {0};
		await(() -> {
			// Fires the intents recorded since the last poll, in send order. Parts beyond the
			// results array get RESULT_OK: results {OK, failure} with three parts gives the third
			// OK. Waiting ends once the service has stopped itself.
			while (fired[0] < sentIntents.size()) {
				int result = fired[0] < results.length ? results[fired[0]] : Activity.RESULT_OK;
				try {
					sentIntents.get(fired[0]++).send(service.get(), result, null);
				} catch (PendingIntent.CanceledException e) {
					// Rethrown unchecked because the lambda cannot throw a checked exception.
					throw new IllegalStateException(e);
				}
			}
			return shadowOf(service.get()).isStoppedBySelf();
		});
		// One more looper pass runs the work the service posted while stopping, before it is
		// destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
		return service.get();
	}

	/** Runs the main looper until the condition holds, 10 s at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// The looper is idled before each check, so even a condition that is already true runs
			// it once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}
}
