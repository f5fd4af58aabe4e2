/*
 * Stand-in for the phone's IsoDep link (a Robolectric shadow): passes each APDU to the
 * SimulatedCard whose tap made the tag. A tag of no simulated card is lost.
 */
package com.bm.nfccitycard.standin;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    private Tag tag;

    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        SimulatedCard card = SimulatedCard.tapped(tag.getId());
        return card == null ? null : card.historicalBytes;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws TagLostException {
        SimulatedCard card = SimulatedCard.tapped(tag.getId());
        if (card == null) {
            throw new TagLostException();
        }
        return card.answer(data);
    }
}
