package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bm.nfccitycard.R;

/**
 * Small preview of a gesture: nine dots, those of the pattern in the selected colour.
 */
public class GestureAdapter extends BaseAdapter {

	private final Context context;
	private String pattern = "";

	public GestureAdapter(Context context) {
		this.context = context;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return 9;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_gesture, parent, false);
		}
		boolean selected = pattern.contains(String.valueOf(position));
		convertView.findViewById(R.id.v_gesture_dot).setBackgroundResource(
				selected ? R.color.gesture_selected : R.color.gesture_point);
		return convertView;
	}
}
