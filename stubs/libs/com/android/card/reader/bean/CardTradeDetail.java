/*
 * Small replacement for the vendor NFC card-reader library's trade record, filled from a
 * com.android.jieyi CardTradeDtl.
 */
package com.android.card.reader.bean;

import com.android.jieyi.nfc.form.CardTradeDtl;

public class CardTradeDetail {
    private CardTradeDtl trade = new CardTradeDtl();

    public CardTradeDetail() {
    }

    public CardTradeDetail(CardTradeDtl trade) {
        this.trade = trade;
    }

    public String getTradeTypeDesc() {
        return trade.getTradeTypeDesc();
    }

    public String getTradeDate() {
        return trade.getTradeDate();
    }

    public String getTradeTime() {
        return trade.getTradeTime();
    }

    /** Amount in fen. */
    public String getTradeAmt() {
        return trade.getTradeAmt();
    }
}
