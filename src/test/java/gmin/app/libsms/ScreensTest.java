/*
 * Covers theme selection, both through the "thi" extra and through the config screen. Also covers
 * the chain of runtime permission requests with their request codes, and the permission notice
 * screen. Each case is driven through Robolectric activity controllers.
 */
package gmin.app.libsms;

import static gmin.app.libsms.ItemsListActTest.app;
import static gmin.app.libsms.ItemsListActTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void themeExtraPicksAndSavesTheme() throws Exception {
		// Theme 2 from "thi" is saved and already in effect for the list's colours.
		ItemsListAct a = launch(new Intent().putExtra("thi", 2));
		assertEquals(2, AppUtils.getThemeId(app()));
		assertEquals(0xFF0D47A1, AppUtils.resolveColor(a, R.attr.textColor_r1));

		// 5 is past the last theme id, 4, so the saved id stays 2.
		launch(new Intent().putExtra("thi", 5));
		assertEquals(2, AppUtils.getThemeId(app()));
	}

	@Test
	public void configScreenChangesThemeOfList() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<ItemsListAct> list = Robolectric.buildActivity(ItemsListAct.class, launcher).setup();
		// The menu button opens the config screen through an ACTION_PICK intent.
		list.get().findViewById(R.id.menu_btn).performClick();
		Intent pick = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// Stopped, as when the config screen covers it.
		list.pause().stop();
		ActConfig config = Robolectric.buildActivity(ActConfig.class, pick).setup().get();
		ViewGroup themes = config.findViewById(R.id.themes_ll);
		assertEquals(5, themes.getChildCount());
		// The fifth button stores theme id 4 and closes the config screen.
		themes.getChildAt(4).performClick();
		assertTrue(config.isFinishing());
		assertEquals(4, AppUtils.getThemeId(app()));

		// Back on the list, it finishes and starts a fresh ItemsListAct rather than staying up
		// with the old theme.
		list.restart().start();
		assertTrue(list.get().isFinishing());
		assertEquals(ItemsListAct.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
	}

	// the permission screen's answer to the request now open, as Android gives it; the request code
	static int answer(ItemsListAct a, int result) {
		// Robolectric surfaces a permission request as an activity started for result. The answer
		// carries the asked names and a single result, and idling the looper lets the screen
		// handle it and ask for the next permission.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
		shadowOf(Looper.getMainLooper()).idle();
		return asked.requestCode;
	}

	@Test
	public void asksSmsThenNotificationPermission() throws Exception {
		// "po" starts the requests: SEND_SMS first with code 3888 (index 0 over the base), then
		// POST_NOTIFICATIONS with 3894 (index 6).
		ItemsListAct a = launch(new Intent().putExtra("po", true));
		assertEquals(Manifest.permission.SEND_SMS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(3888, answer(a, PackageManager.PERMISSION_DENIED));
		// A refused SMS permission leaves the screen open and moves on to the next request.
		assertFalse(a.isFinishing());
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(3894, answer(a, PackageManager.PERMISSION_DENIED));
		// a refused notification permission opens the app's notification settings
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
		// With SEND_SMS granted, a new launch skips that request, so the first answer is for
		// notifications.
		a = launch(new Intent());
		assertEquals(3894, answer(a, PackageManager.PERMISSION_GRANTED));
	}

	@Test
	public void grantedAnswerFinishesWhenStartedForIt() throws Exception {
		ItemsListAct a = launch(new Intent().putExtra("po", true));
		// Granting SEND_SMS on a launch with "po" finishes the screen with RESULT_OK.
		assertEquals(3888, answer(a, PackageManager.PERMISSION_GRANTED));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void permissionNoticeReturnsOk() {
		PermissionsAlertAct a = Robolectric.buildActivity(PermissionsAlertAct.class).setup().get();
		// The notice text is the first child of the inflated root view.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) root.getChildAt(0)).getText().toString().contains("SMS permission"));
		a.findViewById(R.id.ok_btn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
