/*
 * Fields are public and also have setters; both routes write the same field, and every field
 * starts null or false until set.
 */
package com.aldatra.weex.model;

import java.util.List;

/**
 * A card read as the page's script receives it (JSON of the public fields): number, balance and
 * trade records in fen, use state, deposit, type, validity and holder.
 */
public class NFCResultInfoModel {
    /**
     * Text, so leading zeros of the card number survive.
     */
    public String cardNo;
    /**
     * Text in fen rather than a number, e.g. "1000" stands for 10.00 yuan.
     */
    public String balance;
    public String cardUseState;
    public String cardDeposit;
    public String cardType;
    /**
     * Stays null, not empty, until setRecordList is called.
     */
    public List<Record> recordList;
    public String convkey;
    /**
     * Paired with validDate; the two are set separately and nothing here keeps them in step.
     */
    public boolean validDateShow;
    public String validDate;
    public String realName;
    public String idNumber;
    public boolean updateCard;

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setCardUseState(String cardUseState) {
        this.cardUseState = cardUseState;
    }

    public void setCardDeposit(String cardDeposit) {
        this.cardDeposit = cardDeposit;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setRecordList(List<Record> recordList) {
        this.recordList = recordList;
    }

    public void setConvkey(String convkey) {
        this.convkey = convkey;
    }

    public void setValidDateShow(boolean validDateShow) {
        this.validDateShow = validDateShow;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setUpdateCard(boolean updateCard) {
        this.updateCard = updateCard;
    }

    /** One trade record of the card. */
    public static class Record {
        public String serial;
        /**
         * Amount as text in fen, like balance.
         */
        public String money;
        public String time;
        public String type;

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
