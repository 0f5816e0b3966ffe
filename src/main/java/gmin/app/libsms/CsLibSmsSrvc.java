/*
 * Sends a batch of SMS messages handed over in an intent, reports the outcome in a notification
 * and stores one record per message. onHandleIntent reads three parallel lists of names, numbers
 * and texts, shows an in-progress notification, checks permissions and holds a partial wake lock.
 * It then calls sendSms for each entry. sendSms splits each text into parts and attaches a sent
 * PendingIntent to every part. A shared receiver counts those callbacks into the static
 * partsRemaining and sendResults lists, which postNotification later reads to build the summary
 * and the database rows.
 */
package gmin.app.libsms;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.DbHelper;
import util.ItemsStore;
import util.PermissionHelper;
import util.StartupCheck;

public class CsLibSmsSrvc extends IntentService {

	/**
	 * Static and overwritten in onHandleIntent before any notification is built, so
	 * postNotification posts to whatever channel id was set last.
	 */
	static String channelId = "SMS";

    final String smsSentAction = "gmin.app.libsms.SMSSENT";
    Context appContext;
    
    Integer pendingId = null;
    String errorText = null;
    String summaryText = "";
    public CsLibSmsSrvc() {
        super("XTSD");
    }
    
    /**
     * Only a stored value of exactly 12 gives false; any other value, or a missing setting, counts
     * as a 24-hour clock.
     */
    private boolean is24HourClock(Context ctx) {
       
    boolean is24;    
    try {
        	if (Settings.System.getInt(ctx.getContentResolver(), Settings.System.TIME_12_24) == 12) {
	        is24 = false;
	        } 
        	else {
	        is24 = true;
	        }
	}
    catch (Settings.SettingNotFoundException e) {
	        is24 = true;
	        }
    
    return is24;

    }

	/**
	 * The clock setting picks the pattern, and every format specifier reads the same Calendar,
	 * which is why cal is passed once per specifier.
	 */
	private String formatTimestamp(Context ctx, Calendar cal) {
        
        String tsFormat = "";
        
		if ( this.is24HourClock(ctx) == true ) {
		
		// E.g. 5 May 2022  18:02
			tsFormat = String.format(Locale.getDefault(), 
					"%te %tb %tY  %tR", 
					cal, cal, cal, cal);
		}
		
		else {
		
		// E.g. 5 May 2022  6:02 AM
			tsFormat = String.format(Locale.getDefault(), 
				"%te %tb %tY  %tl:%tM %tp", 
				cal, cal, cal, cal, cal, cal, cal);
		}
        
        return tsFormat;
    }
	
	/**
	 * The step value both selects the branch and becomes the notification id, so the in-progress,
	 * permission-failure and finished notices never replace one another. Steps 130 and 128 also
	 * write one database row per message from the static lists, so those lists must already be
	 * filled and of equal size.
	 */
	void postNotification(Context ctx, String appName, int step) {
 
	String notiTitle = appName, notiBody = "";
	int i = 0;
    boolean notifSuccess = true;

	if ( step == 123 ) {
    
    // In progress ....
	
	notiBody = ctx.getString(R.string.text_SMSreminders);

	notiBody += " ...";	
	
	notifSuccess = true;
	
	}
	
    else if ( step == 130 ) {
    
    // Failed due to no permission.
	notiBody = ctx.getString(R.string.text_PermissionsErr);

	// Nothing was sent on a permission failure, so every entry is stored with result 1, the same
	// nonzero value the finished branch treats as failed.
	DbHelper dbSMSentLst = new DbHelper(ctx);

	ContentValues cv = null;

	for (i=0; i < phoneNumbers.size(); i++) {

        cv = new ContentValues();

        cv.put(ctx.getString(R.string.tc_not_sender_pkg), appName);

        cv.put(ctx.getString(R.string.tc_not_result), 1);
        cv.put(ctx.getString(R.string.tc_not_ts), System.currentTimeMillis());

        cv.put(ctx.getString(R.string.tc_not_person), contactNames.get(i));

        cv.put(ctx.getResources().getString(R.string.tc_not_tel_no), phoneNumbers.get(i));

        cv.put(ctx.getString(R.string.tc_not_msg_text), messageTexts.get(i));

        ItemsStore.insert(cv, ctx, dbSMSentLst);

		}

    dbSMSentLst.close();

	notifSuccess = false;

	}
    
    else if ( step == 128 ) {
    // Sending finished ...

	DbHelper dbSMSentLst = new DbHelper(ctx);

	ContentValues cv = null;

	for (i=0; i<phoneNumbers.size(); i++) {

	// Adds a line break before every entry except the first, so the body holds one line per
	// message.
	if (notiBody.trim().length() > 0) {
		notiBody += "\n";
		}

	// A result of 0 means no part reported an error and the number was valid; any positive count
	// marks the entry as failed and turns the icon to the error one.
	if ( sendResults.get(i).intValue() == 0 ) {
	
	notiBody += ctx.getString(R.string.text_SentC);
	
	}
	else {	
	notifSuccess = false;	
	
	notiBody += ctx.getString(R.string.text_FailedC);
	
	}

	// For example, a contact Ann at 555123 with text Hi gives the line with the sent or failed
	// label followed by " Ann / 555123 : Hi".
	notiBody += " " + contactNames.get(i)  + " / " + phoneNumbers.get(i)  + " : " + messageTexts.get(i);

	cv = new ContentValues();

    cv.put(ctx.getString(R.string.tc_not_sender_pkg), appName);

    cv.put(ctx.getString(R.string.tc_not_result), sendResults.get(i));
    cv.put(ctx.getString(R.string.tc_not_ts), System.currentTimeMillis());

    cv.put(ctx.getString(R.string.tc_not_person), contactNames.get(i));

    cv.put(ctx.getResources().getString(R.string.tc_not_tel_no), phoneNumbers.get(i));

    cv.put(ctx.getString(R.string.tc_not_msg_text), messageTexts.get(i));

    ItemsStore.insert(cv, ctx, dbSMSentLst);

	}

    dbSMSentLst.close();
    	
	// Listeners for the package name plus ".slu" are told that the stored list changed, but only
	// when at least one row was written.
	if ( phoneNumbers.size() > 0 ) {
	Intent listChanged = new Intent(ctx.getPackageName() + ".slu");
	LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
	// local broadcast: sent list changed
	lbm.sendBroadcast(listChanged);
	}
	
	}
	
	
	int icoId = 0;
	
    // Channels exist only from Android O on; creating one with an id that already exists does not
    // add a second channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 

    NotificationChannel mChannel = null;
    String name = appName;
    int importance = NotificationManager.IMPORTANCE_HIGH;
    mChannel = new NotificationChannel(channelId, name, importance);
    mChannel.setShowBadge(true);
    NotificationManager notificationManager = (NotificationManager) 
	ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(mChannel);

    }

    NotificationManagerCompat notificationManagerCompat = 
	NotificationManagerCompat.from(this);
    Notification notification = null;

    Intent notificationIntent = new Intent(this, ItemsListAct.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // ItemsListAct receives the title in "tt", built from the current time, the app name and the
    // reminder label, and the full body in "bd".
    notificationIntent.putExtra("tt", formatTimestamp(ctx, Calendar.getInstance()) + "\n" + appName + " - " + ctx.getString(R.string.text_SMSreminders));
    notificationIntent.putExtra("bd", notiBody );
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer notification's
    // extras replace those of an older one.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 
					0, 
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	// The in-progress step always gets the empty icon; the others pick white or error from
	// notifSuccess.
	if ( step == 123 ) {
	icoId = R.drawable.ic_stbar_autosms_empty;
	}
	else {
	if ( notifSuccess == true ) {
	icoId = R.drawable.ic_stbar_autosms_white;
	}
	else {
	icoId = R.drawable.ic_stbar_autosms_error;
	}
	}
	
    notification = new NotificationCompat.Builder(this, channelId)
    .setSmallIcon(icoId)
    .setContentTitle(notiTitle)
    .setContentText(notiBody)
    .setPriority(NotificationCompat.PRIORITY_HIGH)
    .setContentIntent(contentIntent)
    .setFullScreenIntent(null, true)
    .setAutoCancel(true)
	.build();

	notificationManagerCompat.notify(step, notification);

	}	// end post notification

	static BroadcastReceiver sentReceiver = null;
	BroadcastReceiver receiver = null;

	/**
	 * idx is the entry's position in the parallel lists and is carried in each part's sent intent
	 * as "si", so the receiver can update that entry's counters.
	 */
	public void sendSms(int idx, Context ctx, String appName, String contactName, String phoneNumber, String messageText) {
        	
	// The receiver is static, so it is registered once and shared. onDestroy unregisters it and
	// clears it so that the next instance registers again. It is not exported: only this app's sent
	// PendingIntents reach it.
	if ( sentReceiver == null ) {
	sentReceiver = new BroadcastReceiver(){
	@Override
    public void onReceive(Context ctx, Intent intent) {

	int si = intent.getIntExtra("si", -1);

 	if ( si > -1 ) {
		// The count is never taken below zero.
		if ( partsRemaining.get(si).intValue() > 0 ) {
		partsRemaining.set(si, partsRemaining.get(si).intValue() - 1);
		}
	}

	// Each part whose send did not return RESULT_OK adds one to its entry's result, so a
	// three-part message with two failures ends at 2.
	if ( getResultCode() != Activity.RESULT_OK ) {
    	
	sendResults.set(si, sendResults.get(si) + 1);
    
    }

	// This is incremented once per sent callback, after the result is recorded, and compared
	// with dispatchedCount in onHandleIntent.
	receivedCount++;

	}
	};
	try {
	ContextCompat.registerReceiver(ctx, sentReceiver, new IntentFilter(smsSentAction), ContextCompat.RECEIVER_NOT_EXPORTED);
	}
    catch ( Exception e ) {
	}
	}

	// A number that fails the phone pattern is not sent and is not counted in dispatchedCount. It
	// is recorded as a failure instead. dispatchedCount counts the parts sent so far, one sent
	// callback each, and gives every part's PendingIntent its own request code. One that an earlier
	// run left unsent under the same code is cancelled, so its stale index is not reused.
	if (Patterns.PHONE.matcher(phoneNumber).matches()) {
    	SmsManager smsManager = SmsManager.getDefault();

		ArrayList<String> parts = smsManager.divideMessage(messageText);

		ArrayList<PendingIntent> sentIntentList = new ArrayList<PendingIntent>();

		// Marks the entry as having outstanding parts; the receiver lowers this value as sent
		// callbacks arrive.
		partsRemaining.set(idx, 1);

		for (int z = 0; z < parts.size(); z++) {
		Intent it = new Intent(smsSentAction);
		it.putExtra("tn", phoneNumber);
		it.putExtra("si", idx);
		it.putExtra("uid", System.currentTimeMillis());
		// Request codes continue across messages: a first message of three parts uses codes 0, 1
		// and 2, and the next one starts at 3.
		PendingIntent pendingSent = PendingIntent.getBroadcast(ctx, dispatchedCount + z, it, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        	sentIntentList.add(z, pendingSent);
		}

		// Only sent intents are supplied and no delivery intents, so the result reflects the
		// hand-off to the network, not receipt.
		smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntentList, null);

    	dispatchedCount += parts.size();
	}
	else {

    // An invalid number is counted as one failure without any sending.
    sendResults.set(idx, sendResults.get(idx) + 1);
    	
	}
	}

	/**
	 * Static so the static receiver and postNotification can read the current batch;
	 * onHandleIntent replaces them for each new intent.
	 */
	static String appName = null;
	static ArrayList<String> contactNames = null, 
	phoneNumbers = null, 
	messageTexts = null;
	
	/**
	 * Volatile because the receiver updates receivedCount on another thread while the worker
	 * thread polls both counters.
	 */
	volatile int dispatchedCount, receivedCount;	// Used during sending

	static ArrayList<Integer> partsRemaining = null;	
	static ArrayList<Integer> sendResults = null;
	
	/**
	 * Held only while sending and released on the error path or after the summary is posted.
	 */
	PowerManager.WakeLock wakeLock = null;

	@Override
	public void onCreate() {
	super.onCreate();
	new StartupCheck(getApplicationContext()).start();
	appContext = getApplicationContext();
	summaryText = "";
	}

	@Override
	public void onDestroy() {
	// Unregisters the shared receiver and sets it to null, so the next instance registers a new
	// one.
	BroadcastReceiver sentRcv = sentReceiver;
	if ( sentRcv != null ) {
	try {
	appContext.unregisterReceiver(sentRcv);
	}
	catch ( Exception e ) {
	}
	sentReceiver = null;
	}
	// Removes the in-progress notification, which was posted under id 123.
	try {
	((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(123);
	}
	catch ( Exception e ) {
	}
	super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {

	if (intent == null) {
	return;
	}

	// Without the "an" extra there is no app name to label notifications and records, so the
	// intent is ignored.
	if (!intent.hasExtra("an")) {
	return;
	}

	contactNames = new ArrayList<String>();
	phoneNumbers = new ArrayList<String>();
	messageTexts = new ArrayList<String>();

	// The extras replace the empty lists just created and may be null, which the check below
	// catches.
	contactNames = intent.getStringArrayListExtra("cn");
	phoneNumbers = intent.getStringArrayListExtra("tn");
	messageTexts = intent.getStringArrayListExtra("ts");

	partsRemaining = new ArrayList<Integer>();
	sendResults = new ArrayList<Integer>();

	// The three lists are parallel, with entry i of each describing one message. Without names,
	// numbers or texts, or with lists of different sizes, there is nothing to send, so the service
	// stops before any notification is posted or any list is read.
	if ( contactNames == null || phoneNumbers == null || phoneNumbers.size() == 0 
	|| messageTexts == null || messageTexts.size() == 0 
	|| contactNames.size() != phoneNumbers.size() || messageTexts.size() != phoneNumbers.size() ) { 
	return;
	}
	
	appName = intent.getStringExtra("an");
    
	// For example, an app name of "My App" and a label of "SMS remind:" would give the channel id
	// "My_App-SMS_remind".
	channelId = appName.replace(" ", "_") + "-" + getString(R.string.text_SmsRemind).replace(":","").replace(" ", "_");

	// From Android O on, the service runs in the foreground under id 123; on older versions the
	// same progress notice is posted as an ordinary notification.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

    NotificationChannel mChannel = null;
    String name = channelId;
    int importance = NotificationManager.IMPORTANCE_HIGH;
    mChannel = new NotificationChannel(channelId, name, importance);
    NotificationManager notificationManager = (NotificationManager) 
	this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(mChannel);

    Notification notification = null;
    notification = new NotificationCompat.Builder(this.appContext, channelId)
    .setSmallIcon(R.drawable.ic_stbar_autosms_empty)
    .setContentTitle(channelId)
    .setContentText(this.appContext.getString(R.string.text_SMSreminders) + " ...")
	.build();
    	
	startForeground(123, notification);

	}
	else {
		
	postNotification(this.appContext, appName, 123);

	}

	// When permissions are still needed, the failure notice is posted and every entry is recorded
	// as failed, all before the wake lock is taken.
	if ( PermissionHelper.isRequestNeeded(appContext, 0) == true ) {
		
	postNotification(this.appContext, appName, 130);

	return;
    
	}

	PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cslibsms:K72D81opL3at");

	// the timeout is just in case it doesn't get released in time
	if ( wakeLock != null ) {
	try {
	// The 15000 ms limit equals the wait limit below, so the lock cannot outlast the longest wait.
	wakeLock.acquire(/* public void acquire (long timeout): The value is in milliseconds 
	*/ 15000L);
	} catch(Exception e) {
	}
	}

	// One zeroed slot per entry is needed before sendSms, because it writes by index with set.
	partsRemaining.clear();
	sendResults.clear();
	int i = 0;
	for (i=0; i<contactNames.size(); i++) {
	partsRemaining.add(i, 0);
	sendResults.add(i, 0);		
	}

    int listSize = contactNames.size();
    boolean sendSmsErr = false;
    
    if ( appName == null || contactNames == null || phoneNumbers == null || messageTexts == null ) {
    sendSmsErr = true;
	}
    
    // A blank app name is rejected here in addition to the missing or empty lists; the wake lock
    // is then released before returning.
    if ( (appName != null) && (appName.trim().length() == 0) ) {
    sendSmsErr = true;
	}
	
	if ( (contactNames != null) && (contactNames.size() == 0) ) {
	sendSmsErr = true;
	}
	
	if ( (phoneNumbers != null) && (phoneNumbers.size() == 0) ) {
    sendSmsErr = true;
    	}
    	
	if ( (messageTexts != null) && (messageTexts.size() == 0) ) {
    sendSmsErr = true;
    	}
    	
	
    if (phoneNumbers.size() != listSize || messageTexts.size() != listSize) {
    sendSmsErr = true;
    	}
    	
    if ( sendSmsErr == true ) {
	if ( wakeLock != null ) {
	try {
	wakeLock.release();
	} catch(Exception e) {
	}
	}
	wakeLock = null;
	return;
    }
	
    // Starting point for the 15 s bound on waiting for sent callbacks.
    long sendStartTime = System.currentTimeMillis();

	dispatchedCount = 0;
	receivedCount = 0;
	summaryText = "";

    for (i=0; i<contactNames.size(); i++) {

	sendSms(i, this.appContext, appName, contactNames.get(i), phoneNumbers.get(i), messageTexts.get(i));
    	
	}

	// wait (at most 15 s) until every dispatched part has reported its sent result
	while ( dispatchedCount != receivedCount ) { 
	// The loop also ends after 15000 ms, even when some parts have not reported.
	if ( System.currentTimeMillis() - sendStartTime >= 15000L ) {
	break;
	}
	}

	// Built after the wait, so the summary reads whatever results arrived by then.
	postNotification(this.appContext, appName, 128);

	if ( wakeLock != null ) {
	try {
	wakeLock.release();
	wakeLock = null;
	} catch(Exception e) {
	}
	}
		
	}
	
	} // end CsLibSmsSrvc
