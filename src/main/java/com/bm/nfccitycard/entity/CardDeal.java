/*
 * Date and time are separate strings that CardDealAdapter joins before formatting; txmamt is text
 * that the adapter parses as a number.
 */
package com.bm.nfccitycard.entity;

import java.io.Serializable;

/**
 * One transaction of AccTransDetailQuery / CardTransDetailQuery; the amount is in fen.
 */
public class CardDeal implements Serializable {
	public String txndate;
	public String txntime;
	public String txmamt;
	public String transtypedesc;
}
