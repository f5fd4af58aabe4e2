/*
 * Always holds nine items, 0 to 8, one per dot. setPattern stores a string and redraws, and bind
 * colours a dot when its digit appears anywhere in that string. For example, the pattern "048"
 * marks dots 0, 4 and 8, whatever their order.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.View;

import com.bm.nfccitycard.R;

import java.util.Arrays;

/**
 * Small preview of a gesture: nine dots, those of the pattern in the selected colour.
 */
public class GestureAdapter extends BaseListAdapter<Integer> {

	private String pattern = "";

	public GestureAdapter(Context context) {
		super(context, Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8), R.layout.item_gesture);
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
		notifyDataSetChanged();
	}

	@Override
	protected void bind(View row, Integer dot) {
		boolean selected = pattern.contains(String.valueOf(dot));
		row.findViewById(R.id.v_gesture_dot).setBackgroundResource(
				selected ? R.color.gesture_selected : R.color.gesture_point);
	}
}
