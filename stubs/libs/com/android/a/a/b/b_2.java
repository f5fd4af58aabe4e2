/*
 * Small replacement for the vendor NFC card-reader library's connection (obfuscated build): the
 * readable build's CardConnection under its obfuscated names.
 */
package com.android.a.a.b;

import android.nfc.tech.IsoDep;

import com.android.card.reader.connection.CardConnection;

public class b_2 extends CardConnection {
    public b_2(IsoDep isoDep) {
        super(isoDep);
    }

    public void a() {
        open();
    }

    public void b() {
        close();
    }
}
