/*
 * Keeps one CardInfo per instance, refilled by each read. Usual order: openDevice, readCardInfo
 * and/or readCardRecords, getCardInfo, closeDevice. Every command goes through send, which turns a
 * non-9000 status into null rather than an exception.
 */
package com.aldatra.weex.card;

import com.aldatra.helper.card.CardHelper;
import com.aldatra.helper.card.bean.ExecOrderInput;
import com.aldatra.helper.card.bean.impl.SBTConnectInput;
import com.aldatra.helper.card.exceptions.CardHelperException;

/**
 * Reads the city card through a CardHelper with the same commands as utils.HebCardManager: file
 * 0015 of 3F01 for the number, the balance, and trade records 1 to 10 of SFI 0x18.
 */
public class CardUtil {
    private final CardHelper cardHelper;
    private final CardInfo cardInfo = new CardInfo();

    public CardUtil(CardHelper cardHelper) {
        this.cardHelper = cardHelper;
    }

    public boolean openDevice(SBTConnectInput input) throws CardHelperException {
        return cardHelper.connectDevice(input);
    }

    /** Reads the number and the balance; false when the card does not answer them. */
    public boolean readCardInfo() {
        try {
            // Select results are not checked; a failed select shows up as the reads below
            // returning null.
            send("00A40000023F00");
            send("00A40000023F01");
            String file15 = send("00B0950000");
            String balance = send("805C000204");
            if (file15 == null || file15.length() < 40 || balance == null || balance.length() < 8) {
                return false;
            }
            // Hex characters 24 to 32 are kept as they are, then characters 32 to 40 are read as
            // hex and written as 8 decimal digits: "000000FF" becomes "00000255".
            cardInfo.setCardNo(file15.substring(24, 32) + String.format("%08d", Long.parseLong(file15.substring(32, 40), 16)));
            // The first 4 bytes as an unsigned value in fen: "000003E8" gives "1000".
            cardInfo.setCardBal(String.valueOf(Long.parseLong(balance.substring(0, 8), 16)));
            return true;
        } catch (CardHelperException e) {
            e.printStackTrace();
            return false;
        }
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    /** Reads the trade records, newest first, until the card has no more (10 at most). */
    public boolean readCardRecords() {
        try {
            cardInfo.getRecordsMap().clear();
            for (int i = 1; i <= 10; i++) {
                // Record number i goes in P1 and C4 in P2 (SFI 0x18 shifted left 3, plus 4 for
                // read by number): i = 10 gives 00B20AC400.
                String record = send(String.format("00B2%02XC400", i));
                // The first non-9000 answer ends the loop; records read so far stay, and the
                // method still returns true.
                if (record == null) {
                    break;
                }
                cardInfo.getRecordsMap().put(String.valueOf(i), record);
            }
            return true;
        } catch (CardHelperException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void closeDevice() {
        try {
            cardHelper.disConnectDevice();
        } catch (CardHelperException e) {
            e.printStackTrace();
        }
    }

    /** The card's answer without its status word, or null when the status is not 9000. */
    private String send(String command) throws CardHelperException {
        String answer = cardHelper.execOrder(new ExecOrderInput(command));
        // The status is compared as the last four hex characters: "…9000" loses them, while an
        // answer ending 6A83 gives null.
        return answer.endsWith("9000") ? answer.substring(0, answer.length() - 4) : null;
    }
}
