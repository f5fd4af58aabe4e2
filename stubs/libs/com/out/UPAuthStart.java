/*
 * Stand-in for the UnionPay non-secret (password-free) signing SDK (a payment service, not
 * rebuilt). The UnionPay app answers the calling activity with {"result": "cancel"}, unless a
 * test sets result; UPAuthActivityResult reads that answer back, or null for any other result.
 */
package com.out;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import standin.OtherApp;

public class UPAuthStart {

    public static String result = "cancel";

    private static final String ANSWER = "up_auth_result";

    public static void nonSecertSigning(Context context, String appId, String scope, String planId) {
        HashMap<String, String> answer = new HashMap<>();
        answer.put("result", result);
        OtherApp.answer(context, 11, Activity.RESULT_OK, new Intent().putExtra(ANSWER, answer));
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, String> UPAuthActivityResult(Intent data) {
        return (HashMap<String, String>) data.getSerializableExtra(ANSWER);
    }
}
