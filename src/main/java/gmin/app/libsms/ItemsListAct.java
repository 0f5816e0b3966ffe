/*
 * Lists stored SMS records, each sent or failed, with a text search, a per-row delete and a
 * delete-all, each delete confirmed by a dialog first. loadItems starts a LoadItemsTask, which
 * runs refreshList on a background thread. refreshList builds the row views there but changes the
 * visible layout only through posts to the shared handler, so the clear, row-add and footer steps
 * run on the UI thread in the order they were posted. A local broadcast, the search button,
 * onStart and deletions all rebuild the list. onCreate also saves a theme id passed in the intent,
 * starts a Remote Config fetch that may show an update notice, and loads ads.
 */
package gmin.app.libsms;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import util.AdHelper;
import util.AppUtils;
import util.ConfirmDialog;
import util.DbHelper;
import util.Item;
import util.ItemsStore;
import util.PermissionHelper;
import util.StartupCheck;

public class ItemsListAct extends Activity {
	FirebaseRemoteConfig remoteConfig;
	private AdHelper adHelper;
	/**
	 * Theme id in effect when onCreate last ran; onStart compares it with the stored id to detect
	 * a later theme change.
	 */
	private static int savedThemeId;
	/**
	 * Alias of this, so anonymous classes can reach the activity without naming the outer
	 * instance.
	 */
	Activity activity = this;
	/**
	 * Created in onCreate and closed in onDestroy; ItemDeleteCallback also uses it through
	 * owner.dbHelper.
	 */
	DbHelper dbHelper = null;
	/**
	 * Created while the activity is constructed on the main thread, so every post from
	 * refreshList's background thread runs on the UI thread, in post order.
	 */
	Handler handler = new Handler();
	String title = "";
	String placeholder = "";

	/**
	 * Registered in onCreate with a filter for the package name plus ".slu"; the action check
	 * repeats that filter before a reload.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(getApplicationContext().getPackageName()+".slu")) {
				loadItems();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Save custom theme passed in the intent
		if (getIntent().hasExtra("thi")) {
			// Only ids 0 to 4 are saved; a missing or out-of-range value (default -1) leaves the
			// stored theme as it was. commit is synchronous, so the id is written before the theme
			// is applied below.
			int themeId = getIntent().getIntExtra("thi", -1);
			if (themeId >= 0 && themeId <= 4) {
				SharedPreferences sharedpreferences = getSharedPreferences("athp", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putInt("ati", themeId);
				editor.commit();
			} // ..if
		}//..if

		// Done before setContentView, as is requestWindowFeature, which Android requires to come
		// before content is set; savedThemeId keeps the id for the check in onStart.
		AppUtils.applyTheme(activity);
		savedThemeId = AppUtils.getThemeId(getApplicationContext());

		//NO ACTION BAR
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.items_list_act);

		//THIS BLOCK TO INITIALIZE REMOTE CONFIG
		remoteConfig = FirebaseRemoteConfig.getInstance();
		// Caps network fetches at one per 3600 seconds; the XML defaults apply until a fetch is
		// activated.
		FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();
		remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);//Default values
		// The listener is bound to this activity, so Play Services drops it when the activity
		// stops; checkConfigVersion runs only after a successful fetch.
		remoteConfig.fetchAndActivate()
				.addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						if (task.isSuccessful()) {
							checkConfigVersion();
						}
					}
				});

		new StartupCheck(getApplicationContext()).start();

		dbHelper = new DbHelper(activity);

		title = activity.getString(R.string.text_SMSreminders);
		((TextView) findViewById(R.id.hdr_label)).setText(title);

		//buttons handlers
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {finish();}}); //exit application
		// clearAllCallback acts only when the dialog reports the OK button.
		findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {ConfirmDialog.show(arg0, "?", getString(R.string.text_confirm2deleteAll), clearAllCallback, false);}}); //confirm delete all
		// The search text itself is read and applied inside refreshList.
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {loadItems();}});//run search
		findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {
			Intent i = new Intent(activity, ActConfig.class);
			i.setAction(Intent.ACTION_PICK);
			startActivity(i);
		}});//Show config screen

		adHelper = new AdHelper();
		adHelper.load(activity);

		// Register receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(getApplicationContext().getPackageName()+".slu"));
	}

	@Override
	protected void onDestroy() {
		// The receiver field is cleared after it is unregistered, so a repeated call skips
		// unregistering.
		if (dbHelper!=null) dbHelper.close();
		if (refreshReceiver!=null) LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver); refreshReceiver = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String  permissions[], int[] grantResults){
		// A result of 0 ignores request 3894; for any other request it finishes with RESULT_OK,
		// but only when the intent carried a true "po" extra. Any other result for request 3894 on
		// Android 13 or later opens this app's notification settings.
		if (PermissionHelper.handleResult(activity, handler, requestCode, permissions, grantResults) == 0) {
			if (requestCode == 3894) return;

			// If started with the "po" extra - finish with OK result
			if (getIntent() != null && getIntent().getBooleanExtra("po", false)) {
				//..then exit
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else {
			if (requestCode == 3894 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				//GO TO SETTINGS
				Intent i = new Intent();
				i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
				startActivityForResult(i, 9999);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume: request 0 only when isRequestNeeded says it is needed, and request
		// 6 each time on Android 13 or later.
		if (PermissionHelper.isRequestNeeded(activity, 0))
			PermissionHelper.request(activity, handler, 0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			PermissionHelper.request(activity, handler, 6);
	}

	/**
	 * On OK, deletes every stored item, cancels notification 29018 and reloads the list. Any other
	 * button returns false without acting.
	 */
	final Handler.Callback clearAllCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != R.id.ok_btn) return false;
			ItemsStore.deleteAll(activity, dbHelper);
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(29018);
			loadItems();
			return true;
		}
	};

	/**
	 * The context argument is not used; the single-argument setTextAppearance needs API 23 or
	 * later.
	 */
	public static void applyTextStyle(Context context, TextView textView, int styleId) {
		textView.setTextAppearance(styleId);
	}

	@Override
	protected void onStart() {
		// If the stored theme differs from the one applied in onCreate, this instance finishes and
		// a fresh one starts with a fade so the new theme takes effect. loadItems still runs for
		// this instance.
		super.onStart();
		//Check for activity theme changed
		if (savedThemeId != AppUtils.getThemeId(getApplicationContext())) {
			finish();
			startActivity(new Intent(activity, activity.getClass()));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		loadItems();
	}
	/**
	 * Formats day, short month and year, then the time: %tR gives 24-hour HH:MM, otherwise %tl:%tM
	 * plus a suffix chosen from Calendar.AM_PM. For 14:07 this gives "14:07" or "2:07 pm", since
	 * %tl has no leading zero.
	 */
	private String formatDateTime(Context context, Calendar c) {
		if (is24HourFormat(context)) {
			return String.format(Locale.getDefault(), "%te %tb %tY  %tR", c, c, c, c);
		} else {
			if (c.get(Calendar.AM_PM) == Calendar.AM) {
				return String.format(Locale.getDefault(), "%te %tb %tY  %tl:%tM am", c, c, c, c, c, c);
			} else {
				return String.format(Locale.getDefault(), "%te %tb %tY  %tl:%tM pm", c, c, c, c, c, c);
			}
		}
	}
	// Check the system 24-hour time setting
	private boolean is24HourFormat(Context context) {
		// Any value other than 12 counts as 24-hour. An unset setting makes getInt throw, which
		// also falls back to 24-hour.
		try {
			return Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24) != 12;
		} catch (Settings.SettingNotFoundException e) {return true;}
	}

	// get new config version parameters from FireBase
	private void checkConfigVersion() {
		// The remote app version code is saved every time. The update notice needs the remote
		// config version to differ from the saved one and the remote version code to be other than
		// 59. The saved config version defaults to 0, so any nonzero remote version differs on a
		// device with nothing saved.
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		long lastFCMRCVersion = prefs.getLong(getString(R.string.FCMRC_CONFIG_VERSION), 0);//new device has 0 value
		long newFCMRCVersion = remoteConfig.getLong(getString(R.string.FCMRC_CONFIG_VERSION));
		long newFCMRCversionCode = remoteConfig.getLong(getString(R.string.FCMRC_APP_VERSION_CODE));
		String newFCMRCversionURL = remoteConfig.getString(getString(R.string.FCMRC_APP_DOWNLOAD_URL));
		ed.putLong(getString(R.string.FCMRC_APP_VERSION_CODE), newFCMRCversionCode);
		ed.commit();
		if (lastFCMRCVersion != newFCMRCVersion) {
			if (newFCMRCversionCode !=59) AppUtils.notifyUpdate(activity, newFCMRCVersion, newFCMRCversionURL);
		}
	}

	/**
	 * Called from LoadItemsTask's background thread. Views are only built here; the posted steps
	 * run in order: clear the rows, set Delete All visibility, add each matching row, then update
	 * the footer and hide the progress overlay.
	 */
	final void refreshList() {
		//Reset overlay list
		final LinearLayout.LayoutParams overlayRowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The same dialog button padding is used as the margin on all four sides of each row.
		int btnPadding = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
		overlayRowLayoutParams.setMargins(btnPadding, btnPadding, btnPadding, btnPadding);
		handler.post(new Runnable(){public void run() {((LinearLayout) activity.findViewById(R.id.data_rows_ll)).removeAllViews();}});

		//---get all items
		final Calendar itemTime = Calendar.getInstance();
		// An empty pattern shows every row; otherwise the trimmed text is matched
		// case-insensitively against the whole row text.
		String sPattern = "";
		if (((EditText)findViewById(R.id.search_et)).getText().toString()!=null && !((EditText)findViewById(R.id.search_et)).getText().toString().isEmpty()) sPattern = ((EditText)findViewById(R.id.search_et)).getText().toString().trim();

		// Delete All visibility below depends on the total item count, not on how many rows match
		// the search.
		final ArrayList<Item> list = ItemsStore.getAll(activity, dbHelper);

		//IF number of items is ZERO then hide Delete All button, else show Delete All button
		if (list.size()==0) handler.post(new Runnable(){public void run() {findViewById(R.id.clear_btn).setVisibility(View.GONE);}});
		else handler.post(new Runnable(){public void run() {findViewById(R.id.clear_btn).setVisibility(View.VISIBLE);}});

		// Declared once, but the status branch in each pass assigns it before any text is
		// appended, so no text carries over between items.
		String itemText = "";
		for(int i=0; i < list.size(); i++) {
			Item item = list.get(i);
			final long itemID = item.getId();

			// Columns are looked up by names held in string resources; the timestamp is in
			// milliseconds.
			itemTime.setTimeInMillis(item.getValues().getAsLong(activity.getResources().getString(R.string.tc_not_ts)));
			// A status of 0 gives the "sent" colour and label; any other value gives the "failed"
			// ones.
			final int deliveryStatus = item.getValues().getAsInteger(activity.getString(R.string.tc_not_result));

			//Add layout items
			final TextView row = new TextView(activity);
			applyTextStyle(activity, row, R.style.btn_ok_cancel_style);
			row.setBackgroundResource(AppUtils.resolveResourceId(activity, R.attr.todoRowBackground));
			// setSingleLine shows the row's line breaks as spaces and cuts long text with an
			// ellipsis at the end.
			row.setSingleLine(); row.setEllipsize(TextUtils.TruncateAt.END); row.setTypeface(null, Typeface.NORMAL); row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			//Sent and failed items use different text colors
			if (deliveryStatus==0) {row.setTextColor(AppUtils.resolveColor(activity, R.attr.textColor_r1)); itemText = activity.getString(R.string.text_SentC);}
			else {row.setTextColor(AppUtils.resolveColor(activity, R.attr.textColor_d1)); itemText = activity.getString(R.string.text_FailedC);}
			// The row text is the status label, date-time and sender package, then the person and
			// phone number in parentheses, then the message text.
			itemText +=		"  " + formatDateTime(activity, itemTime);
			itemText +=		"  " + item.getValues().getAsString(activity.getResources().getString(R.string.tc_not_sender_pkg));
			itemText +=		"\n  " + item.getValues().getAsString(activity.getResources().getString(R.string.tc_not_person));
			itemText +=		"  ( " + item.getValues().getAsString(activity.getResources().getString(R.string.tc_not_tel_no)) + " )";
			itemText +=		"\n  : " + item.getValues().getAsString(activity.getResources().getString(R.string.tc_not_msg_text));

			// A match is checked against the full row text, so the label and formatted date can
			// also match. A row that doesn't match is skipped before it gets a listener or a post.
			if (!sPattern.isEmpty()) {
				if (itemText.toLowerCase().contains(sPattern.toLowerCase())) {row.setText(itemText);}
				else continue;
			} else {
				row.setText(itemText);
			}//..if

			//item delete handler
			row.setOnClickListener(new ItemDeleteListener(this, itemID));

			//Row out to UI thread
			handler.post(new Runnable(){public  void run() {((LinearLayout) activity.findViewById(R.id.data_rows_ll)).addView(row, overlayRowLayoutParams);}});
		}//..for

		//Hide progress overlay and update the footer on the UI thread
		handler.post(new Runnable(){public void run() {
			// With items, the footer shows the menu icon and reloads the ad. With none, it shows
			// the OK icon, hides the footer buttons and makes the footer button finish with
			// RESULT_OK.
			activity.findViewById(R.id.progress_overlay_rl).setVisibility(View.GONE);//hide Progress overlay
			if (list!=null && list.size()!=0) {
				((ImageButton)findViewById(R.id.ft_menu)).setImageResource(AppUtils.resolveResourceId(activity, R.attr.fotterMenuRoundMenu_ico));
				adHelper.load(activity);
			} else {
				((ImageButton)findViewById(R.id.ft_menu)).setImageResource(AppUtils.resolveResourceId(activity, R.attr.fotterMenuRoundOk_ico));
				findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.ft_menu).setOnClickListener(new View.OnClickListener() {@Override
					public void onClick(View v) {setResult(Activity.RESULT_OK);finish();}});
			}
			((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((EditText)findViewById(R.id.search_et)).getWindowToken(),0);// close SoftKeyboard
			((EditText)findViewById(R.id.search_et)).clearFocus();
		}});//..post
	}

	/**
	 * execute uses AsyncTask's serial executor, so calls made close together run their refreshList
	 * passes one after another rather than at the same time.
	 */
	private void loadItems() {new LoadItemsTask().execute();}
	class LoadItemsTask extends AsyncTask<Void, Void, Integer> {
		public LoadItemsTask() {}

		@Override
		protected void onPreExecute() {handler.post(new Runnable(){public  void run() {activity.findViewById(R.id.progress_overlay_rl).setVisibility(View.VISIBLE);}});}
		@Override
		protected Integer doInBackground(Void... params) {
			//---refresh List---
			try {Thread.sleep(300);} catch (Exception ex){}
			refreshList();
			return 1;
		}//..call

		@Override
		protected void onPostExecute(Integer result) {}
	}//..class
}
