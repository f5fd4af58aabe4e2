/*
 * Small replacement for the vendor NFC card-reader library: reads the card and
 * sends APDUs through the app's own utils.HebCardManager.
 */
package com.android.card.reader;

import android.content.IntentFilter;
import android.nfc.tech.IsoDep;

import com.android.card.reader.model.CardInfo;
import com.bm.nfccitycard.utils.HebCardManager;

public class CardReader {
    public static final IntentFilter[] INTENT_FILTERS = HebCardManager.FILTERS;
    public static final String[][] TECH_LISTS = HebCardManager.TECHLISTS;
    public static final IntentFilter[] intentFilters = INTENT_FILTERS;
    public static final String[][] techLists = TECH_LISTS;

    public static CardInfo readCard(IsoDep isoDep) throws Exception {
        return new CardInfo(HebCardManager.readCard(isoDep));
    }

    /** Sends one APDU (hex) and returns the response with its status word. */
    public static String transceive(IsoDep isoDep, String apdu) throws Exception {
        return HebCardManager.sendAPDU(isoDep, apdu);
    }

    public static String sendApdu(IsoDep isoDep, String apdu) throws Exception {
        return transceive(isoDep, apdu);
    }
}
