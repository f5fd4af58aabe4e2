/*
 * Small replacement for the vendor card-reader library's card summary: what a card read gives
 * (number, status, issuer, type, deposit, balance in cardSrc, trade records).
 */
package com.android.jieyi.nfc.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardBaseInfo {
    /** The issuer code of the city's own cards. */
    public static final String CARDISSUECODE_SELF_HEB = "1500";
    /** Issuer code to the issuer's name. */
    public static final Map<String, String> cardCityMap = new HashMap<String, String>();

    static {
        cardCityMap.put(CARDISSUECODE_SELF_HEB, "哈尔滨");
    }

    private String cardDeposit;
    private String cardNo;
    private String cardStatus;
    private String cardIssue;
    private String cardIssueDesc;
    private String cardType;
    private String cardSrc;
    private List<CardTradeDtl> cardTradeDtls;

    public String getCardDeposit() {
        return cardDeposit;
    }

    public void setCardDeposit(String cardDeposit) {
        this.cardDeposit = cardDeposit;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(String cardStatus) {
        this.cardStatus = cardStatus;
    }

    public String getCardIssue() {
        return cardIssue;
    }

    public void setCardIssue(String cardIssue) {
        this.cardIssue = cardIssue;
    }

    public String getCardIssueDesc() {
        return cardIssueDesc;
    }

    public void setCardIssueDesc(String cardIssueDesc) {
        this.cardIssueDesc = cardIssueDesc;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /** The balance in fen, as decimal text. */
    public String getCardSrc() {
        return cardSrc;
    }

    public void setCardSrc(String cardSrc) {
        this.cardSrc = cardSrc;
    }

    public List<CardTradeDtl> getCardTradeDtls() {
        return cardTradeDtls;
    }

    public void setCardTradeDtls(List<CardTradeDtl> cardTradeDtls) {
        this.cardTradeDtls = cardTradeDtls;
    }
}
