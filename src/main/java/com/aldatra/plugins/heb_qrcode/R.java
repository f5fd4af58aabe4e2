package com.aldatra.plugins.heb_qrcode;

public final class R {

    private R() {}

}
