/*
 * Merchant-list reply built on BaseEntity that adds a list of Shop entities.
 */
package com.bm.nfccitycard.bean;

import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.entity.Shop;

import java.util.List;

public class ShopBean extends BaseEntity {
	/***
	 * 商家列表集合
	 */
	public List<Shop> mchntlist;
}
