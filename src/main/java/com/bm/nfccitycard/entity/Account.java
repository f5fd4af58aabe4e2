package com.bm.nfccitycard.entity;

import com.bm.nfccitycard.bean.GeneralBean;

/**
 * AccBalanceQuery reply: the account's balance (fen) and state, as GeneralBean holds them.
 */
public class Account extends GeneralBean {
}
