/*
 * Stand-in for Firebase Remote Config, which is not served here and whose server can't be had:
 * only the members that this app calls. Defaults come from an XML resource; a fetch reads the
 * properties file that the system property "remoteconfig.file" names (no network) and activates
 * its values. No such file means the fetch fails.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
	public static final String FILE_PROPERTY = "remoteconfig.file";
	private static FirebaseRemoteConfig instance;
	private final Map<String, String> defaults = new HashMap<String, String>();
	private final Map<String, String> activated = new HashMap<String, String>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) instance = new FirebaseRemoteConfig();
		return instance;
	}

	/**
	 * The settings are ignored here, so no minimum fetch interval applies; real Remote Config
	 * keeps them and limits how often fetches go through.
	 */
	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	// <defaultsMap><entry><key>..</key><value>..</value></entry>..</defaultsMap>
	public Task<Void> setDefaultsAsync(int resourceId) {
		try {
			XmlResourceParser parser = application().getResources().getXml(resourceId);
			String tag = null, key = null, value = "";
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) tag = parser.getName();
				else if (event == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText().trim();
				else if (event == XmlPullParser.TEXT && "value".equals(tag)) value = parser.getText().trim();
				else if (event == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName())) {
						if (key != null) defaults.put(key, value);
						key = null; value = "";
					}
					tag = null;
				}
			}
			parser.close();
			return Tasks.forResult(null);
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<Boolean> fetchAndActivate() {
		String path = System.getProperty(FILE_PROPERTY);
		if (path == null) return Tasks.forException(new Exception("remote config: no " + FILE_PROPERTY + " set"));
		Properties fetched = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			fetched.load(in);
		} catch (Exception e) {
			return Tasks.forException(e);
		}
		synchronized (activated) {
			activated.clear();
			for (String key : fetched.stringPropertyNames()) activated.put(key, fetched.getProperty(key));
		}
		// This is true even when the same values were activated before; the real library gives
		// false when the fetched config was already active.
		return Tasks.forResult(true);
	}

	public String getString(String key) {
		synchronized (activated) {
			if (activated.containsKey(key)) return activated.get(key);
		}
		return defaults.containsKey(key) ? defaults.get(key) : "";
	}

	public long getLong(String key) {
		try {
			return Long.parseLong(getString(key).trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private static Context application() throws Exception {
		return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
	}
}
