/*
 * Small replacement for the vendor NFC card-reader library's connection (its other name).
 */
package com.android.card.reader.io;

import android.nfc.tech.IsoDep;

import com.android.card.reader.connection.CardConnection;

public class IsoDepConnector extends CardConnection {
    public IsoDepConnector(IsoDep isoDep) {
        super(isoDep);
    }

    public void connect() {
        open();
    }
}
