package com.bm.nfccitycard.entity;

import com.bm.nfccitycard.bean.MchntListBean;

/**
 * A merchant of PersonBizMchntQueryNearby, as MchntListBean holds it.
 */
public class Shop extends MchntListBean {
}
