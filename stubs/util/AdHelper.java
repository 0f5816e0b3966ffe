package util;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad.
 */
public class AdHelper {

	public void load(Activity activity) {}
}
