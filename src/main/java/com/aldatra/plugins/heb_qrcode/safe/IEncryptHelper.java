/*
 * encode and decode are inverses: decode(encode(s)) gives s back.
 */
package com.aldatra.plugins.heb_qrcode.safe;

/**
 * Turns the stored QR code data into stored text and back (both QR code packages).
 */
public interface IEncryptHelper {

    String encode(String text);

    String decode(String text);
}
