/*
 * Shows a themed screen with no title bar whose OK button returns RESULT_OK to the caller and
 * closes it.
 */
package gmin.app.libsms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import util.AppUtils;

public class PermissionsAlertAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before setContentView; requestWindowFeature below must also come before content
		// is set.
		AppUtils.applyTheme(this);

		//NO ACTION BAR
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_permission_alert);

		//set handlers
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {@Override
			public void onClick(View v) {setResult(Activity.RESULT_OK); finish();}});
	}
}
