/*
 * Handles the reply from a row's confirm dialog: an OK-button reply deletes that listener's item
 * and rebuilds the owner's list, and any other reply does nothing.
 */
package gmin.app.libsms;

import android.os.Handler;
import android.os.Message;

import util.ItemsStore;

class ItemDeleteCallback implements Handler.Callback {
	final ItemDeleteListener listener;

	ItemDeleteCallback (ItemDeleteListener li) {listener = li;}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.arg1 != R.id.ok_btn) {
			//do nothing
		} else {
			ItemsStore.delete(listener.itemId, listener.owner.activity, listener.owner.dbHelper);
			listener.owner.refreshList();
		}
		return false;
	}
}
