/*
 * Behaves exactly like OptionAdapter: one text row per string, and getItem returns that string.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;

import java.util.List;

/**
 * The first-level choices of the merchant filter.
 */
public class FilterListAdapter extends OptionAdapter {

	public FilterListAdapter(Context context, List<String> options) {
		super(context, options);
	}
}
