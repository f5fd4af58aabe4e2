/*
 * Transaction-detail reply that inherits BaseEntity's fields and adds a list of CardDeal records.
 */
package com.bm.nfccitycard.bean;

import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.entity.CardDeal;

import java.util.List;

/**
 * 账户交易信息
 * 
 * 
 */
public class CardDealBean extends BaseEntity {
	
	public List<CardDeal> transdetaillist;
}
