/*
 * Each row shows the card's face number and type, plus one button whose label and target depend on
 * operateCode, which is fixed at construction. A value of 0 gives the unbind label and opens
 * CardJieActivity; any other value gives the report-lost label and opens CardGuaShiActivity. The
 * click passes the card's face number, card number and type description to that screen as string
 * extras.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity1.card.CardGuaShiActivity;
import com.bm.nfccitycard.activity1.card.CardJieActivity;
import com.bm.nfccitycard.entity.Card;

import java.util.List;

/**
 * The bound cards with one action each: operateCode 0 unbinds (CardJieActivity), otherwise the
 * card is reported lost (CardGuaShiActivity).
 */
public class CardListAdapter extends BaseListAdapter<Card> {

	private final int operateCode;

	public CardListAdapter(Context context, List<Card> cards, int operateCode) {
		super(context, cards, R.layout.item_card_list);
		this.operateCode = operateCode;
	}

	@Override
	protected void bind(View row, final Card item) {
		ViewHolder.<TextView>get(row, R.id.tv_card_faceno).setText(item.cardfaceno);
		ViewHolder.<TextView>get(row, R.id.tv_card_type).setText(item.cardtypedesc);
		Button operateButton = ViewHolder.get(row, R.id.btn_card_operate);
		operateButton.setText(operateCode == 0 ? "解绑" : "挂失");
		operateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, operateCode == 0 ? CardJieActivity.class : CardGuaShiActivity.class);
				intent.putExtra("cardfaceno", item.cardfaceno);
				intent.putExtra("cardno", item.cardno);
				intent.putExtra("cardtypedesc", item.cardtypedesc);
				context.startActivity(intent);
			}
		});
	}
}
