/*
 * Pairs a log row's _id with its column values as ItemsStore.getAll reads them; both fields are
 * set once.
 */
package util;

import android.content.ContentValues;

/**
 * One row of the sent-SMS log: its id and its column values.
 */
public class Item {
	private final long id;
	private final ContentValues values;

	public Item(long id, ContentValues values) {
		this.id = id; this.values = values;
	}//..constructor

	public long getId() {return id;}

	public ContentValues getValues() {return values;}
}
