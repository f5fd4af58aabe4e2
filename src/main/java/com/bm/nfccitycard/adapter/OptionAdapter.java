/*
 * bind casts the whole row, so the root of item_option must itself be a TextView; any other root
 * throws ClassCastException.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bm.nfccitycard.R;

import java.util.List;

/**
 * One line of text per choice; getItem gives the text.
 */
public class OptionAdapter extends BaseListAdapter<String> {

	public OptionAdapter(Context context, List<String> options) {
		super(context, options, R.layout.item_option);
	}

	@Override
	protected void bind(View row, String item) {
		((TextView) row).setText(item);
	}
}
