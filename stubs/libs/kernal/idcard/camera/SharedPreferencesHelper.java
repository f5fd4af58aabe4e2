/*
 * Stand-in for the Kernal ID-card OCR SDK's settings store (the card type to recognise).
 */
package kernal.idcard.camera;

import android.content.Context;

public class SharedPreferencesHelper {
    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("kernal_idcard", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}
