/*
 * Small replacement for the vendor NFC card-reader library's trade record (obfuscated build): the
 * readable build's CardTradeDetail under its obfuscated name.
 */
package com.android.a.a.a;

import com.android.card.reader.bean.CardTradeDetail;
import com.android.jieyi.nfc.form.CardTradeDtl;

public class b extends CardTradeDetail {
    public b() {
    }

    b(CardTradeDtl trade) {
        super(trade);
    }
}
