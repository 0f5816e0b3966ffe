package gmin.app.libsms;

import android.view.View;

import util.ConfirmDialog;

//Row click - show confirm/cancel dialog
class ItemDeleteListener implements View.OnClickListener {
	/**
	 * Row id captured when the row is built; the owner supplies the activity and dbHelper.
	 */
	final long itemId;
	final ItemsListAct owner;

	ItemDeleteListener(ItemsListAct owner, long itemId) {
		this.owner = owner; this.itemId = itemId;
	}//..constructor

	@Override
	public void onClick(View v) {//Row click - show confirm/cancel dialog
		// A new callback is built on every click, tied to this row's id.
		ConfirmDialog.show(v, "?", owner.getString(R.string.text_confirm2delete), new ItemDeleteCallback(this), false);
	}
}
