/*
 * Small replacement for the vendor NFC card-reader library's connection (its other name).
 */
package com.android.card.reader.adapter;

import android.nfc.tech.IsoDep;

import com.android.card.reader.connection.CardConnection;

public class CardAdapter extends CardConnection {
    public CardAdapter(IsoDep isoDep) {
        super(isoDep);
    }

    public void init() {
        open();
    }
}
