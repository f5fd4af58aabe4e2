/*
 * Puts the list of card face numbers that CardSelectDialog.cardListView builds into a focusable
 * PopupWindow, as wide as the anchor field and shown just below it. The caller sets the item
 * listener and calls dismiss itself, since picking a row does not close the popup.
 */
package com.bm.nfccitycard.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.entity.Card;

import java.util.List;

/**
 * Drops the bound cards down below a card-number field.
 */
public class CardListPopup {

	private final EditText anchor;
	private final ListView listView;
	private final PopupWindow popupWindow;

	public CardListPopup(Context context, EditText anchor, List<Card> cards) {
		this.anchor = anchor;
		listView = CardSelectDialog.cardListView(context, cards);
		// anchor.getWidth() is read once, here, so the field must already be laid out; before
		// layout the width is 0. true makes the popup focusable, so back goes to it first.
		popupWindow = new PopupWindow(listView, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The popup takes the dialog background colour behind its rows.
		popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.dialog_bg)));
	}

	public void show() {
		popupWindow.showAsDropDown(anchor);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
