/*
 * Account transaction reply holding a response code and description plus the list of CardDeal
 * records.
 */
package com.bm.nfccitycard.bean;

import com.bm.nfccitycard.entity.CardDeal;

import java.io.Serializable;
import java.util.List;

/**
 * 账户交易信息
 * 
 * 
 */
public class AccountDealBean implements Serializable {

	public String responsecode;
	public String responsedesc;
	public List<CardDeal> transdetaillist;
}
