/*
 * A dialog whose whole content is a plain ListView of cards, each row showing the card's
 * cardfaceno on the platform's one-line item layout. The list and adapter helpers are static so
 * the drop-down popup can build the same list without a dialog. setCards swaps in a new adapter
 * instead of changing the old one, so the item listener set on the list view stays in place.
 */
package com.bm.nfccitycard.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.entity.Card;

import java.util.List;

/**
 * Lists the bound cards by face number; the adapter's items are the Card objects.
 */
public class CardSelectDialog extends Dialog {

	private final ListView listView;

	public CardSelectDialog(Context context, List<Card> cards, int theme) {
		super(context, theme);
		listView = cardListView(context, cards);
		setContentView(listView);
	}

	public void setCards(List<Card> cards) {
		// A fresh adapter on each call; the list's item listener is kept.
		listView.setAdapter(cardAdapter(getContext(), cards));
	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	/** A list of the cards' face numbers, also used by CardListPopup. */
	static ListView cardListView(Context context, List<Card> cards) {
		ListView listView = new ListView(context);
		listView.setAdapter(cardAdapter(context, cards));
		return listView;
	}

	private static ArrayAdapter<Card> cardAdapter(Context context, List<Card> cards) {
		return new ArrayAdapter<Card>(context, android.R.layout.simple_list_item_1, cards) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// simple_list_item_1 is a single TextView, so the cast holds; the super call
				// reuses convertView when one is given.
				TextView view = (TextView) super.getView(position, convertView, parent);
				// Replaces the text ArrayAdapter set from toString, so the row shows the face
				// number whatever Card.toString returns.
				view.setText(getItem(position).cardfaceno);
				return view;
			}
		};
	}
}
