/*
 * Small replacement for the vendor NFC card-reader library (obfuscated build): the readable build's
 * CardReader under its obfuscated names.
 */
package com.android.a.a;

import android.content.IntentFilter;
import android.nfc.tech.IsoDep;

import com.android.card.reader.CardReader;
import com.bm.nfccitycard.utils.HebCardManager;

public class a_2 {
    /** Tech lists for foreground dispatch. */
    public static String[][] a = CardReader.TECH_LISTS;
    /** Intent filters for foreground dispatch. */
    public static IntentFilter[] b = CardReader.INTENT_FILTERS;

    /** Reads the card's number, deposit, state, balance and trades. */
    public static com.android.a.a.a.a_2 a(IsoDep isoDep) throws Exception {
        return new com.android.a.a.a.a_2(HebCardManager.readCard(isoDep));
    }

    /** Sends one APDU (hex) and returns the response with its status word. */
    public static String a(IsoDep isoDep, String apdu) throws Exception {
        return CardReader.transceive(isoDep, apdu);
    }
}
