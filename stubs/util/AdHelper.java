/*
 * Stand-in for the ad service, which is not part of this build: it shows no ad.
 */
package util;

import android.app.Activity;

public class AdHelper {

	public void load(Activity activity) {}
}
