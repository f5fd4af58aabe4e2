/*
 * Small replacement for the vendor NFC card-reader library's trade record (its other name).
 */
package com.android.card.reader.model;

import com.android.card.reader.bean.CardTradeDetail;
import com.android.jieyi.nfc.form.CardTradeDtl;

public class TradeRecord extends CardTradeDetail {
    public TradeRecord(CardTradeDtl trade) {
        super(trade);
    }
}
