/*
 * Creates the single-table SQLite log at version 1. Its column names come from string resources,
 * so every reader and writer that uses those same resources agrees on them.
 */
package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.libsms.R;

/**
 * The sent-SMS log database: one table, its columns named by the R.string.tc_not_* values.
 */
public class DbHelper extends SQLiteOpenHelper {
	static final String TABLE = "sent_sms";
	private final Context context;

	public DbHelper(Context context) {
		super(context, "sent_sms.db", null, 1);
		// The context is kept because onCreate runs later, on the first database open, and needs
		// it to read the column names.
		this.context = context;
	}//..constructor

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ context.getString(R.string.tc_not_sender_pkg) + " TEXT, "
				+ context.getString(R.string.tc_not_result) + " INTEGER, "
				+ context.getString(R.string.tc_not_ts) + " INTEGER, "
				+ context.getString(R.string.tc_not_person) + " TEXT, "
				+ context.getString(R.string.tc_not_tel_no) + " TEXT, "
				+ context.getString(R.string.tc_not_msg_text) + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
