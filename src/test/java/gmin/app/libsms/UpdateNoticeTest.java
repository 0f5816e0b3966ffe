/*
 * Robolectric tests of the update notice that ItemsListAct shows on launch. Each test writes a
 * properties file that the stubbed remote config loads as its fetch result. It then launches the
 * activity and checks the dialog, the stored config version and the started intent. After each
 * test, noFile clears the system property, so any later fetch fails unless fetched is called
 * again.
 */
package gmin.app.libsms;

import static gmin.app.libsms.ItemsListActTest.app;
import static gmin.app.libsms.ItemsListActTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {
	static final String URL = "https://downloads.invalid/libsms-60.apk";

	static void fetched(String configVersion, String versionCode) throws Exception {
		File file = File.createTempFile("remote-config", ".properties");
		file.deleteOnExit();
		// Writes the three keys the app reads, in Properties format, so that the stub's
		// fetchAndActivate loads them; each call makes a new temp file and repoints the property
		// at it.
		Files.writeString(file.toPath(), "config_version=" + configVersion + "\napp_version_code=" + versionCode + "\napp_download_url=" + URL + "\n");
		System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
	}

	@After
	public void noFile() {
		System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
	}

	long storedConfigVersion() {
		// Reads the config version the app saved in its package-named preferences under the
		// FCMRC_CONFIG_VERSION key, giving 0 when nothing was saved.
		return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).getLong(app().getString(R.string.FCMRC_CONFIG_VERSION), 0);
	}

	@Test
	public void newVersionIsAnnouncedWithItsUrl() throws Exception {
		fetched("7", "60");
		ItemsListAct a = launch(new Intent());

		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().endsWith(URL));
		assertEquals(7, storedConfigVersion());
		// Drops the activities started during launch, so the next started activity is the one from
		// the button click.
		shadowOf(a).clearNextStartedActivities();
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Radio.await(() -> true);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(URL, view.getDataString());
	}

	@Test
	public void noNoticeForSameVersionThisBuildOrFailedFetch() throws Exception {
		fetched("7", "60");
		launch(new Intent());
		// Dialogs from the first launch are cleared, so the null check sees only the second
		// launch, which has the same config version 7.
		ShadowDialog.reset();
		launch(new Intent());
		assertNull(ShadowDialog.getLatestDialog());

		// Config version 8 with version code 59 brings no notice, and the stored config version
		// stays at 7.
		fetched("8", "59");
		launch(new Intent());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(7, storedConfigVersion());

		noFile();
		fetched("9", "60");
		// The property still names a file, but that file is now gone, so the stub's fetch fails
		// when it opens it and no notice follows even for version 9.
		new File(System.getProperty(FirebaseRemoteConfig.FILE_PROPERTY)).delete();
		launch(new Intent());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
