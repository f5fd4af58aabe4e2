/*
 * Shows a Shop's name and address as given, and its distance with an "m" suffix: a distance of 350
 * shows as 350m, without conversion.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.entity.Shop;

import java.util.List;

/**
 * Nearby merchants: name, address and distance.
 */
public class ShopAdapter extends BaseListAdapter<Shop> {

	public ShopAdapter(Context context, List<Shop> shops) {
		super(context, shops, R.layout.item_shop);
	}

	@Override
	protected void bind(View row, Shop item) {
		ViewHolder.<TextView>get(row, R.id.tv_shop_name).setText(item.mchntname);
		ViewHolder.<TextView>get(row, R.id.tv_shop_address).setText(item.address);
		ViewHolder.<TextView>get(row, R.id.tv_shop_distance).setText(item.distance + "m");
	}
}
