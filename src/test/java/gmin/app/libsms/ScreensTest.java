package gmin.app.libsms;

import static gmin.app.libsms.ItemsListActTest.app;
import static gmin.app.libsms.ItemsListActTest.launch;
import static org.junit.Assert.assertEquals;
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
		ItemsListAct a = launch(new Intent().putExtra("thi", 2));
		assertEquals(2, AppUtils.getThemeId(app()));
		assertEquals(0xFF0D47A1, AppUtils.resolveColor(a, R.attr.textColor_r1));

		launch(new Intent().putExtra("thi", 5));
		assertEquals(2, AppUtils.getThemeId(app()));
	}

	@Test
	public void configScreenChangesThemeOfList() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<ItemsListAct> list = Robolectric.buildActivity(ItemsListAct.class, launcher).setup();
		list.get().findViewById(R.id.menu_btn).performClick();
		Intent pick = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		list.pause().stop();
		ActConfig config = Robolectric.buildActivity(ActConfig.class, pick).setup().get();
		ViewGroup themes = config.findViewById(R.id.themes_ll);
		assertEquals(5, themes.getChildCount());
		themes.getChildAt(4).performClick();
		assertTrue(config.isFinishing());
		assertEquals(4, AppUtils.getThemeId(app()));

		list.restart().start();
		assertTrue(list.get().isFinishing());
		assertEquals(ItemsListAct.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asksPermissionsAndFinishesOnceGranted() throws Exception {
		ItemsListAct a = launch(new Intent().putExtra("po", true));
		ShadowActivity.PermissionsRequest notifications = shadowOf(a).getLastRequestedPermission();
		assertEquals(3894, notifications.requestCode);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, notifications.requestedPermissions[0]);

		// a refused notification permission opens the app's notification settings
		a.onRequestPermissionsResult(3894, notifications.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		a.onRequestPermissionsResult(3894, notifications.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		a.onRequestPermissionsResult(3888, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(!a.isFinishing());
		a.onRequestPermissionsResult(3888, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	// the first permission that onResume asks for
	static ShadowActivity.PermissionsRequest firstRequest(Intent launcher) {
		ActivityController<ItemsListAct> list = Robolectric.buildActivity(ItemsListAct.class, launcher).create().start().resume();
		for (int i = 0; i < 50 && shadowOf(list.get()).getLastRequestedPermission() == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		return shadowOf(list.get()).getLastRequestedPermission();
	}

	@Test
	public void asksSmsPermissionOnlyWhenNotGranted() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(3888, firstRequest(launcher).requestCode);
		assertEquals(Manifest.permission.SEND_SMS, firstRequest(launcher).requestedPermissions[0]);

		shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
		assertEquals(3894, firstRequest(launcher).requestCode);
	}

	@Test
	public void permissionNoticeReturnsOk() {
		PermissionsAlertAct a = Robolectric.buildActivity(PermissionsAlertAct.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) root.getChildAt(0)).getText().toString().contains("SMS permission"));
		a.findViewById(R.id.ok_btn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
