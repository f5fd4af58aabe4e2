/*
 * Small replacement for the vendor NFC card-reader library's card summary (obfuscated build): the
 * readable build's CardInfo under its obfuscated names, with the issuer and trades.
 */
package com.android.a.a.a;

import com.android.card.reader.model.CardInfo;
import com.android.jieyi.nfc.form.CardBaseInfo;
import com.android.jieyi.nfc.form.CardTradeDtl;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends CardInfo {
    public a_2() {
    }

    public a_2(CardBaseInfo info) {
        super(info);
    }

    public String a() {
        return getAttribute();
    }

    public String b() {
        return getExtraAttribute();
    }

    public String c() {
        return getCardNo();
    }

    public String d() {
        return getBalance();
    }

    /** Issuer code. */
    public String e() {
        return info.getCardIssue();
    }

    public List<b> f() {
        List<b> trades = new ArrayList<b>();
        for (CardTradeDtl trade : trades()) {
            trades.add(new b(trade));
        }
        return trades;
    }

    /** Issuing province and city. */
    public String g() {
        return info.getCardIssueDesc();
    }
}
