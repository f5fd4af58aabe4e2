/*
 * Trade record that extends the card reader's CardTradeDetail and adds an id, status, type, money
 * and date.
 */
package com.bm.nfccitycard.bean;

import com.android.card.reader.bean.CardTradeDetail;

import java.io.Serializable;

public class TradeRecordBean extends CardTradeDetail implements Serializable {
	public int id;
	public int status;
	public String type;
	public String money;
	public String date;

	/**
	 * Calls the no-argument CardTradeDetail constructor, then sets only this class's five fields.
	 */
	public TradeRecordBean(int id, int status, String type, String money, String date) {
		super();
		this.id = id;
		this.status = status;
		this.type = type;
		this.money = money;
		this.date = date;
	}
	
}
