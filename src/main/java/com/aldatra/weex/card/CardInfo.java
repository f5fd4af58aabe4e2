/*
 * Filled by CardUtil: the setters are package-private, so only code in this package writes number
 * and balance.
 */
package com.aldatra.weex.card;

import java.util.LinkedHashMap;

/**
 * A card read through a card reader: number, balance in fen and its trade records (hex, by
 * record number).
 */
public class CardInfo {
    private String cardNo;
    private String cardBal;
    /**
     * Insertion-ordered; getRecordsMap returns this live map, which CardUtil clears and refills on
     * each record read.
     */
    private final LinkedHashMap<String, String> recordsMap = new LinkedHashMap<String, String>();

    public String getCardNo() {
        return cardNo;
    }

    public String getCardBal() {
        return cardBal;
    }

    public LinkedHashMap<String, String> getRecordsMap() {
        return recordsMap;
    }

    void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    void setCardBal(String cardBal) {
        this.cardBal = cardBal;
    }
}
