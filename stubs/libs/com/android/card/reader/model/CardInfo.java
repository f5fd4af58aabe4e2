/*
 * Small replacement for the vendor NFC card-reader library's card summary (readable build),
 * filled from a com.android.jieyi CardBaseInfo.
 */
package com.android.card.reader.model;

import com.android.jieyi.nfc.form.CardBaseInfo;

public class CardInfo {
    protected CardBaseInfo info = new CardBaseInfo();

    public CardInfo() {
    }

    public CardInfo(CardBaseInfo info) {
        this.info = info;
    }

    public String getCardNo() {
        return info.getCardNo();
    }

    /** Balance in fen. */
    public String getBalance() {
        return info.getCardSrc();
    }

    /** Deposit. */
    public String getAttribute() {
        return info.getCardDeposit();
    }

    /** Use state. */
    public String getExtraAttribute() {
        return info.getCardStatus();
    }
}
