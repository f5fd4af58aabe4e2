/*
 * Serializable card bean; cardstatus is its only int field. CardListAdapter shows cardfaceno and
 * cardtypedesc and passes cardno on.
 */
package com.bm.nfccitycard.entity;

import java.io.Serializable;

/**
 * A bound card (CardBind optype 3): face number, in-card number, type, photo URL and status.
 */
public class Card implements Serializable {
	public String cardno;
	public String cardfaceno;
	public String cardtype;
	public String cardtypedesc;
	public String cardphoto;
	public int cardstatus;
}
