/*
 * Small replacement for the vendor card-reader library's trade record: parses one record of the
 * card's trade file (PBOC layout, 23 bytes: trade number 2, overdraft 3, amount 4 in fen, type 1,
 * terminal 6, date 4 BCD, time 3 BCD).
 */
package com.android.jieyi.nfc.form;

public class CardTradeDtl {
    private String tradeNo;
    private String tradeAmt;
    private String tradeType;
    private String tradeDate;
    private String tradeTime;

    /** Reads the record from its hex text (status word already cut off). */
    public CardTradeDtl generalFromAPDUResJilinLocal(String record) {
        tradeNo = String.valueOf(Integer.parseInt(record.substring(0, 4), 16));
        tradeAmt = String.valueOf(Long.parseLong(record.substring(10, 18), 16));
        tradeType = record.substring(18, 20);
        tradeDate = record.substring(32, 40);
        tradeTime = record.substring(40, 46);
        return this;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getTradeAmt() {
        return tradeAmt;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    /** 02 is a top-up, 06 and 09 are payments. */
    public String getTradeTypeDesc() {
        if ("02".equals(tradeType)) {
            return "充值";
        }
        return "06".equals(tradeType) || "09".equals(tradeType) ? "消费" : "其他";
    }
}
