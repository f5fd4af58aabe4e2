/*
 * Card-list reply holding a response code and description, a reference number and the list of Card
 * records.
 */
package com.bm.nfccitycard.bean;

import com.bm.nfccitycard.entity.Card;

import java.io.Serializable;
import java.util.List;

public class MyCardBean implements Serializable {
	private static final long serialVersionUID = -5863404316030698047L;
	public String responsecode;
	public String responsedesc;
	public String refnum;
	public List<Card> cardlist;

}
