/*
 * Stores the result callback in a static field that OCRActivity reads, and starts a given activity
 * without requesting a result.
 */
package com.kernal.passportreader.sdk;

import android.app.Activity;
import android.content.Intent;

public class OCRBuilder {
    public static FetchOcrInfoCallback fetchOcrInfoCallback;

    public OCRBuilder() {
    }

    public OCRBuilder setFetchOcrInfoCallback(
            FetchOcrInfoCallback fetchOcrInfoCallback) {
        // The field is static, so the latest call replaces any earlier callback for every builder.
        OCRBuilder.fetchOcrInfoCallback = fetchOcrInfoCallback;
        return this;
    }

    public void startActivity(Activity activity, Class cls) {
        Intent in = new Intent(activity, cls);
        activity.startActivity(in);
    }


}
