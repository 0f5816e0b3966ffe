/*
 * Static helpers over DbHelper's table: insert a row, read every row into Items, delete one row by
 * _id, or delete them all.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;

import gmin.app.libsms.R;

/**
 * Reads and writes the rows of the sent-SMS log.
 */
public class ItemsStore {

	public static long insert(ContentValues cv, Context context, DbHelper dbHelper) {
		// Returns the new row's _id, or -1 when SQLite rejects the insert.
		return dbHelper.getWritableDatabase().insert(DbHelper.TABLE, null, cv);
	}

	// Newest first
	public static ArrayList<Item> getAll(Context context, DbHelper dbHelper) {
		ArrayList<Item> list = new ArrayList<Item>();
		Cursor c = dbHelper.getReadableDatabase().query(DbHelper.TABLE, null, null, null, null, null,
				context.getString(R.string.tc_not_ts) + " DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);
				list.add(new Item(c.getLong(c.getColumnIndexOrThrow("_id")), cv));
			}
		} finally {c.close();}
		return list;
	}

	public static void delete(long id, Context context, DbHelper dbHelper) {
		// The id is passed as a bound argument rather than pasted into the SQL.
		dbHelper.getWritableDatabase().delete(DbHelper.TABLE, "_id=?", new String[] {String.valueOf(id)});
	}

	public static void deleteAll(Context context, DbHelper dbHelper) {
		dbHelper.getWritableDatabase().delete(DbHelper.TABLE, null, null);
	}
}
