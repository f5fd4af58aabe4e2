/*
 * Fills item_deal from a CardDeal through cached ViewHolder lookups.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.entity.CardDeal;
import com.bm.nfccitycard.util.ToolsUtil;

import java.util.List;

/**
 * Transactions of a card: type, time and amount in yuan.
 */
public class CardDealAdapter extends BaseListAdapter<CardDeal> {

	public CardDealAdapter(Context context, List<CardDeal> deals) {
		super(context, deals, R.layout.item_deal);
	}

	@Override
	protected void bind(View row, CardDeal item) {
		ViewHolder.<TextView>get(row, R.id.tv_deal_type).setText(item.transtypedesc);
		// txndate and txntime are joined into one string before ToolsUtil.ConvertStandardTime
		// formats them.
		ViewHolder.<TextView>get(row, R.id.tv_deal_time).setText(ToolsUtil.ConvertStandardTime(item.txndate + item.txntime));
		// txmamt is parsed as a double of fen; a null value makes parseDouble throw
		// NullPointerException, and non-numeric text throws NumberFormatException.
		ViewHolder.<TextView>get(row, R.id.tv_deal_amount).setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(item.txmamt)) + "元");
	}
}
