/*
 * Template adapter: subclasses pass their row layout and implement bind. getView inflates only
 * when no recycled convertView is offered, then always calls bind. bind must therefore set every
 * field it shows, or recycled rows keep stale values. items is protected and not final, so a
 * subclass can swap the list and call notifyDataSetChanged.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Rows of one item layout over a list; each adapter fills a row from its item.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected final Context context;
	protected List<T> items;
	private final int layoutId;

	protected BaseListAdapter(Context context, List<T> items, int layoutId) {
		this.context = context;
		this.items = items;
		this.layoutId = layoutId;
	}

	protected abstract void bind(View row, T item);

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but without attaching gives the row the parent's layout
			// params, while the ListView adds the row itself.
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		bind(convertView, getItem(position));
		return convertView;
	}
}
