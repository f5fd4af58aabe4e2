/*
 * Small replacement for the vendor NFC card-reader library's card summary, filled from a
 * com.android.jieyi CardBaseInfo.
 */
package com.android.card.reader.bean;

import com.android.jieyi.nfc.form.CardTradeDtl;

import java.util.ArrayList;
import java.util.List;

public class CardBaseInfo {
    protected com.android.jieyi.nfc.form.CardBaseInfo info = new com.android.jieyi.nfc.form.CardBaseInfo();

    public CardBaseInfo() {
    }

    public CardBaseInfo(com.android.jieyi.nfc.form.CardBaseInfo info) {
        this.info = info;
    }

    public String getCardNo() {
        return info.getCardNo();
    }

    /** Balance in fen. */
    public String getCardBalance() {
        return info.getCardSrc();
    }

    /** Issuer code. */
    public String getCardIssue() {
        return info.getCardIssue();
    }

    /** The issuer's name. */
    public String getCardDesc() {
        return info.getCardIssueDesc();
    }

    public List<CardTradeDetail> getCardTradeDtls() {
        List<CardTradeDetail> trades = new ArrayList<CardTradeDetail>();
        for (CardTradeDtl trade : trades()) {
            trades.add(new CardTradeDetail(trade));
        }
        return trades;
    }

    protected List<CardTradeDtl> trades() {
        List<CardTradeDtl> trades = info.getCardTradeDtls();
        return trades == null ? new ArrayList<CardTradeDtl>() : trades;
    }
}
