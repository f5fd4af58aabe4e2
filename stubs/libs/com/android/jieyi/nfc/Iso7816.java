/*
 * Small replacement for the vendor card-reader library's ISO 7816 tag: opens the IsoDep link
 * that the reads after it share.
 */
package com.android.jieyi.nfc;

import android.nfc.tech.IsoDep;

public class Iso7816 {
    public static class Tag {
        private final IsoDep isoDep;

        public Tag(IsoDep isoDep) {
            this.isoDep = isoDep;
        }

        /** A link that does not open shows up as a failure of the first command sent. */
        public void connect() {
            try {
                if (!isoDep.isConnected()) {
                    isoDep.connect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
