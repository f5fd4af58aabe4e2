/*
 * setData swaps the whole option list and calls notifyDataSetChanged, so the same adapter object
 * stays attached to its list view.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;

import java.util.List;

/**
 * The second-level choices of the merchant filter; setData refills it for the first-level row
 * at the given position.
 */
public class SubFilterAdapter extends OptionAdapter {

	public SubFilterAdapter(Context context, List<String> options, int parentPosition) {
		super(context, options);
	}

	public void setData(Context context, List<String> options, int parentPosition) {
		this.items = options;
		notifyDataSetChanged();
	}
}
