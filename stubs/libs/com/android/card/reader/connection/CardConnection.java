/*
 * Small replacement for the vendor NFC card-reader library's connection.
 */
package com.android.card.reader.connection;

import android.nfc.tech.IsoDep;

import java.io.IOException;

public class CardConnection {
    private final IsoDep isoDep;

    public CardConnection(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /** Connects to the card; a failure shows in the next transceive. */
    public void open() {
        try {
            isoDep.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            isoDep.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
