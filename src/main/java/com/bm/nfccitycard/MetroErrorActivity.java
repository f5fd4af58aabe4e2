/*
 * Hosts one Weex page: onCreate passes the fixed bundle path mJSPath and this activity to
 * JyAbsWxActivity's three-argument onCreate. The class adds no other behaviour.
 */
package com.bm.nfccitycard;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.aldatra.weex.views.JyAbsWxActivity;

/**
 * Weex page of a metro ride that went wrong, opened from a push message. The extra metaData
 * ({"tradeId"}) is the page's initial data.
 */
public class MetroErrorActivity extends JyAbsWxActivity {

    private static final String mJSPath = "weex/js/metroError.js";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, mJSPath, this);
    }
}
