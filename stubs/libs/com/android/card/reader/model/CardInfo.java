/*
 * Small replacement for the vendor NFC card-reader library's card summary (its other names).
 */
package com.android.card.reader.model;

import com.android.card.reader.bean.CardBaseInfo;
import com.android.jieyi.nfc.form.CardTradeDtl;

import java.util.ArrayList;
import java.util.List;

public class CardInfo extends CardBaseInfo {

    public CardInfo() {
    }

    public CardInfo(com.android.jieyi.nfc.form.CardBaseInfo info) {
        super(info);
    }

    /** Balance in fen. */
    public String getBalance() {
        return getCardBalance();
    }

    /** The number the card's issuer file holds. */
    public String getSerialNo() {
        return getCardNo();
    }

    /** Deposit. */
    public String getAttribute() {
        return info.getCardDeposit();
    }

    /** Use state. */
    public String getExtraAttribute() {
        return info.getCardStatus();
    }

    public List<TradeRecord> getTradeRecords() {
        List<TradeRecord> trades = new ArrayList<TradeRecord>();
        for (CardTradeDtl trade : trades()) {
            trades.add(new TradeRecord(trade));
        }
        return trades;
    }
}
