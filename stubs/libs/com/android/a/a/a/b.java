/*
 * Small replacement for the vendor NFC card-reader library's trade record (obfuscated build).
 */
package com.android.a.a.a;

import com.android.jieyi.nfc.form.CardTradeDtl;

public class b {
    private CardTradeDtl trade = new CardTradeDtl();

    public b() {
    }

    b(CardTradeDtl trade) {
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

    public String getTradeAmt() {
        return trade.getTradeAmt();
    }
}
