/*
 * A plain holder of one card trade, keeping the three strings it was built from without parsing or
 * checking them.
 */
package com.bm.nfccitycard.entity;

/**
 * A trade read from the card: its type, date and time (yyyyMMddHHmmss) and amount in fen.
 */
public class TradeRecord {
	public String typeDesc;
	public String dateTime;
	public String amount;

	public TradeRecord(String typeDesc, String dateTime, String amount) {
		this.typeDesc = typeDesc;
		this.dateTime = dateTime;
		this.amount = amount;
	}
}
