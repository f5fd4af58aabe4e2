/*
 * Cells come from iconIds, one per entry, with labels taken by position from NAMES. iconIds must
 * therefore have at most nine entries, or getView throws ArrayIndexOutOfBoundsException.
 * setNfcState stores the state and redraws. Only the cell at READ_CARD_CELL is dimmed to 40%
 * alpha, and only while the state is 7.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;

/**
 * The home screen's function cells, in the order of HomePagerActivity's click cases. Icon 0 leaves
 * a cell empty. With nfcState 7 (no NFC) the card-reading cell is dimmed.
 */
public class HomeGridAdapter extends BaseAdapter {

	private static final String[] NAMES = {"个人信息", "我的城市通", "卡片挂失", "账户管理", "卡片服务",
			"卡片充值", "使用说明", "读卡信息", ""};
	/**
	 * Index 7 of NAMES is the card-reading label, which is the eighth cell.
	 */
	private static final int READ_CARD_CELL = 7;

	private final Context context;
	private final int[] iconIds;
	/**
	 * Starts at 0, so no cell is dimmed until setNfcState is called.
	 */
	private int nfcState;

	public HomeGridAdapter(Context context, int[] iconIds) {
		this.context = context;
		this.iconIds = iconIds;
	}

	public void setNfcState(int nfcState) {
		this.nfcState = nfcState;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return iconIds.length;
	}

	@Override
	public Integer getItem(int position) {
		return iconIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_home_grid, parent, false);
		}
		ImageView icon = ViewHolder.get(convertView, R.id.iv_home_grid_icon);
		if (iconIds[position] != 0) {
			icon.setImageResource(iconIds[position]);
		} else {
			icon.setImageDrawable(null);
		}
		ViewHolder.<TextView>get(convertView, R.id.tv_home_grid_name).setText(NAMES[position]);
		// Alpha is set on every bind, including back to 1, so a recycled view never stays dimmed.
		convertView.setAlpha(position == READ_CARD_CELL && nfcState == 7 ? 0.4f : 1f);
		return convertView;
	}
}
