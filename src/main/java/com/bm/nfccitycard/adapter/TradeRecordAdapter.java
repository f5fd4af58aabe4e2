/*
 * Uses the same item_deal row as CardDealAdapter, filled from a TradeRecord. dateTime already
 * holds the full timestamp that is passed to ConvertStandardTime.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.entity.TradeRecord;
import com.bm.nfccitycard.util.ToolsUtil;

import java.util.List;

/**
 * Trades read from the card: type, time and amount in yuan.
 */
public class TradeRecordAdapter extends BaseListAdapter<TradeRecord> {

	public TradeRecordAdapter(Context context, List<TradeRecord> records) {
		super(context, records, R.layout.item_deal);
	}

	@Override
	protected void bind(View row, TradeRecord item) {
		ViewHolder.<TextView>get(row, R.id.tv_deal_type).setText(item.typeDesc);
		ViewHolder.<TextView>get(row, R.id.tv_deal_time).setText(ToolsUtil.ConvertStandardTime(item.dateTime));
		// amount is parsed as a double of fen for convertPennyToYuan; non-numeric text throws
		// NumberFormatException while the row binds.
		ViewHolder.<TextView>get(row, R.id.tv_deal_amount).setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(item.amount)) + "元");
	}
}
