/*
 * Reads a transit card over IsoDep by sending hex APDU commands and parsing hex replies whose last
 * four characters are the status word. readCard selects the master file, reads a deposit byte and
 * selects the 3F01 directory. It then reads file 15 for number, status and type, reads the
 * balance, and collects up to ten transaction records into a CardBaseInfo. FILTERS and TECHLISTS
 * describe tag technologies for NFC dispatch, while buildResult, sendAPDU and selectFile are
 * standalone helpers.
 */
package com.bm.nfccitycard.utils;

import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import com.android.jieyi.nfc.form.CardBaseInfo;
import com.android.jieyi.nfc.form.CardTradeDtl;

import java.util.ArrayList;
import java.util.List;

import lanvavik.tools.util.StringUtil;

public class HebCardManager {

    public static IntentFilter[] FILTERS;

    public static String[][] TECHLISTS;

    static {
        try {
            // Each inner array holds one technology, so a tag with any one of IsoDep, NfcV, NfcF
            // or MifareClassic matches. The filter accepts TECH_DISCOVERED with any MIME type;
            // that IntentFilter constructor declares a MIME-type exception, hence the try.
            TECHLISTS = new String[][] { new String[] { IsoDep.class.getName() },
                    new String[] { NfcV.class.getName() },
                    new String[] { NfcF.class.getName()},
                    new String[] { MifareClassic.class.getName() } };

            FILTERS = new IntentFilter[] {new IntentFilter(
                    NfcAdapter.ACTION_TECH_DISCOVERED, "*/*"),};
        } catch (Exception e) {

        }
    }

    private final static String SP = "<br/><img src=\"spliter\"/><br/>";

    /**
     * Returns null when r0 is null; otherwise it bolds r0 and appends each non-null part after the
     * spliter markup. For example, ("A", null, "B", null) gives "<br/><b>A</b>" + SP +
     * "B<br/><br/>".
     */
    public static String buildResult(String r0, String r1, String r2, String r3){
        if (r0 == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("<br/><b>").append(r0).append("</b>");
        if (r1 != null) sb.append(SP).append(r1);
        if (r2 != null) sb.append(SP).append(r2);
        if (r3 != null) sb.append(SP).append(r3);
        sb.append("<br/><br/>");
        return sb.toString();
    }

    public static CardBaseInfo readCard(IsoDep isoDep) throws Exception {
        CardBaseInfo cardBaseInfo = new CardBaseInfo();
        String apdu1 = "00A40000023f00";
        System.out.println("send APDU:"+apdu1);
        byte[] selectMf = StringUtil.hexStringToBytes(apdu1);
        byte[] selectMfReply = isoDep.transceive(selectMf);
        String responseStr = StringUtil.bytesToHexString(selectMfReply).toUpperCase();
        System.out.println("responseStr:"+responseStr);
        // 末四位为状态字
        String rtnCode=responseStr.substring(responseStr.length()-4, responseStr.length());
        // A failed master file select is only logged, and reading continues.
        if(!rtnCode.equals("9000")){
            System.out.println("错误!");
        }
        System.out.println("哈尔滨卡！");
        // 读押金文件
        System.out.println("send APDU:"+"00B0850701");
        byte[] readDeposit = StringUtil.hexStringToBytes("00B0850701");
        byte[] depositReply = isoDep.transceive(readDeposit);
        responseStr = StringUtil.bytesToHexString(depositReply).toUpperCase();
        System.out.println("responseStr:"+responseStr);
        rtnCode=responseStr.substring(responseStr.length()-4, responseStr.length());
        // A failure on the deposit read or the 3F01 select returns the partly filled info early.
        // Failures on the later steps are only logged.
        if(!rtnCode.equals("9000")){
            System.out.println("错误!");
            return cardBaseInfo;
        }
        // The deposit is the first data byte, which is two hex characters.
        cardBaseInfo.setCardDeposit(responseStr.substring(0, 2));
        // 选择3F01目录
        String command = "00A40000023F01";
        System.out.println("send APDU:" + command);
        byte[] send = StringUtil.hexStringToBytes(command);
        byte[] rev = isoDep.transceive(send);
        String revStr = StringUtil.bytesToHexString(rev).toUpperCase();
        System.out.println("responseStr:" + revStr);
        rtnCode=revStr.substring(revStr.length()-4, revStr.length());
        if(!rtnCode.equals("9000")){
            System.out.println("错误!");
            return cardBaseInfo;
        }
        System.out.println("=============3、读15文件=============");
        command="00B0950000";
        System.out.println("send APDU:"+command);
        send = StringUtil.hexStringToBytes(command);
        rev = isoDep.transceive(send);
        revStr = StringUtil.bytesToHexString(rev).toUpperCase();
        System.out.println("responseStr:"+revStr);
        rtnCode=revStr.substring(revStr.length()-4, revStr.length());
        // A failed read is only logged. The reply is then just the four-character status, so the
        // substring calls below throw and readCard ends with an exception. The card number keeps
        // characters 24–31 as hex and converts characters 32–39 from hex to decimal, padded with
        // addLeftZero to length 8; for example, "000000FF" yields "255" before padding.
        if(!rtnCode.equals("9000")){
            System.out.println("错误!");
        }
        //卡编号
        cardBaseInfo.setCardNo(revStr.substring(24,32)+StringUtil.addLeftZero(String.valueOf(Long.parseLong(revStr.substring(32,40), 16)), 8));
        //卡状态
        cardBaseInfo.setCardStatus(revStr.substring(16,18));
        cardBaseInfo.setCardIssue(CardBaseInfo.CARDISSUECODE_SELF_HEB);
        cardBaseInfo.setCardIssueDesc(CardBaseInfo.cardCityMap.get(CardBaseInfo.CARDISSUECODE_SELF_HEB));

        // The card type is characters 56–59, which is two bytes of file 15.
        String cardtype=revStr.substring(56,60);
        cardBaseInfo.setCardType(cardtype);
        System.out.println("卡类型:"+cardtype);
        System.out.println("=============4、读余额=============");
        command="805C000204";
        System.out.println("send APDU:"+command);
        send = StringUtil.hexStringToBytes(command);
        rev = isoDep.transceive(send);
        revStr = StringUtil.bytesToHexString(rev).toUpperCase();
        System.out.println("responseStr:"+revStr);
        rtnCode=revStr.substring(revStr.length()-4, revStr.length());
        if(!rtnCode.equals("9000")){
            System.out.println("错误!");
        }
        // The balance is the first eight hex characters read as an unsigned 32-bit value and
        // stored as decimal text; for example, "00000064" becomes "100".
        cardBaseInfo.setCardSrc(String.valueOf(Long.parseLong(revStr.substring(0, 8), 16)));

        System.out.println("=============5、读交易记录=============");
        List<CardTradeDtl> cardTradeDtls=new ArrayList<CardTradeDtl>();
        // Reads records 1 to 10 from SFI 0x18, which calsfiStrWhenReadRecord turns into P2 0xC4,
        // so record 1 is "00B201C400". Records that fail are skipped, so the list can hold fewer
        // than ten entries.
        for (int i = 1; i <= 10; i++) {
            String Ssfi = "18";
            String Slen = "00";
            String StrFullApdu = "00B2"
                    + StringUtil.addLeftZero(
                    String.valueOf(Integer.toHexString(i)), 2)
                    + calsfiStrWhenReadRecord(Ssfi) + Slen;


            System.out.println("send APDU:" + StrFullApdu);
            byte[] fullApdu = StringUtil.hexStringToBytes(StrFullApdu);
            byte[] reply = isoDep.transceive(fullApdu);
            String record = StringUtil.bytesToHexString(reply).toUpperCase();
            System.out.println("responseStr:" + record);
            rtnCode=record.substring(record.length()-4, record.length());
            if(!rtnCode.equals("9000")){
                System.out.println("错误!");
            }else{
                // The status word is stripped before the record data is parsed.
                CardTradeDtl cardTradeDtl=new CardTradeDtl().generalFromAPDUResJilinLocal(record.substring(0, record.length()-4));
                cardTradeDtls.add(cardTradeDtl);
            }
        }
        cardBaseInfo.setCardTradeDtls(cardTradeDtls);

        return cardBaseInfo;
    }

    public static String sendAPDU(IsoDep isoDep, String APDU) throws Exception {
        // Returns the full uppercase reply including the status word, without checking it.
        return StringUtil.bytesToHexString(isoDep.transceive(StringUtil.hexStringToBytes(APDU))).toUpperCase();
    }

    public static String selectFile(IsoDep isoDep, String fileName) throws Exception {
        System.out.println("=============开始选择" + fileName + "文件=============");
        // Sends READ BINARY with the SFI in P1 and offset 0. For "15", P1 is 0x15 & 0x1F | 0x80 =
        // 0x95, the same as the "00B0950000" used in readCard. The status word is removed from the
        // returned data, and a failure is only logged.
        String StrFullApdu = "00B0" + calsfiStrWhenReadFile(fileName) + "0000";
        System.out.println("send APDU:" + StrFullApdu);
        byte[] fullApdu = StringUtil.hexStringToBytes(StrFullApdu);
        byte[] reply = isoDep.transceive(fullApdu);
        String responseStr = StringUtil.bytesToHexString(reply).toUpperCase();
        System.out.println("responseStr:" + responseStr);
        String rtnCode = responseStr.substring(responseStr.length() - 4, responseStr.length());
        if (!rtnCode.equals("9000")) {
            System.out.println("错误!");
        }
        return responseStr.substring(0, responseStr.length() - 4);
    }

    private static String calsfiStrWhenReadFile(String ssfiMark) {
        byte[] retByte = new byte[1];
        byte[] bt = StringUtil.hexStringToBytes(ssfiMark);
        retByte[0] = (byte) (bt[0] & 0x1F | 0x80);
        return StringUtil.bytesToHexString(retByte);
    }

    private static String calsfiStrWhenReadRecord(String ssfiMark) {
        byte[] retByte = new byte[1];
        byte[] bt = StringUtil.hexStringToBytes(ssfiMark);
        // Places the SFI in the upper five bits and sets 100 in the low three bits, marking P1 as
        // a record number; for example, 0x18 << 3 = 0xC0, and | 0x04 gives 0xC4.
        retByte[0] = (byte) ((bt[0] << 3) | 0x04);
        return StringUtil.bytesToHexString(retByte);
    }
}
