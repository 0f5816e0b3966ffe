/*
 * Shows one button per entry of the theme_names array. A tap stores that entry's index as the
 * theme id under "ati" in the "athp" preferences, returns RESULT_OK and closes the screen, and
 * AppUtils.applyTheme reads that id whenever an activity is created.
 */
package gmin.app.libsms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import util.AppUtils;

/**
 * Config screen: the user picks one of the five themes; the choice is saved and the screen closes.
 */
public class ActConfig extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before the content view is inflated, so the buttons take the saved
		// theme's styles.
		AppUtils.applyTheme(this);

		//NO ACTION BAR
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_config);

		String[] names = getResources().getStringArray(R.array.theme_names);
		LinearLayout themesLl = findViewById(R.id.themes_ll);
		for (int i = 0; i < names.length; i++) {
			final int themeId = i;
			Button btn = new Button(this);
			btn.setText(names[i]);
			btn.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				getSharedPreferences("athp", Context.MODE_PRIVATE).edit().putInt("ati", themeId).commit();
				setResult(Activity.RESULT_OK);
				finish();
			}});
			themesLl.addView(btn);
		}
	}
}
