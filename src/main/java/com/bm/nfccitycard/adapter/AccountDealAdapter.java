/*
 * Adds nothing to CardDealAdapter, so account rows use item_deal and show amounts in fen as yuan
 * in the same way.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;

import com.bm.nfccitycard.entity.CardDeal;

import java.util.List;

/**
 * Transactions of the stored-value account, shown as card transactions are.
 */
public class AccountDealAdapter extends CardDealAdapter {

	public AccountDealAdapter(Context context, List<CardDeal> deals) {
		super(context, deals);
	}
}
