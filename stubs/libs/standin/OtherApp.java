/*
 * Stand-in helper for the payment-app stand-ins (BestPay, UnionPay, CMB): plays the other app
 * that an SDK opens for a result. It hands that app's answer to the calling activity's
 * onActivityResult on the main thread, as Android does when the other app closes.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class OtherApp {

    private OtherApp() {
    }

    public static void answer(final Context activity, final int requestCode, final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    result.setAccessible(true);
                    // Called directly, without the pause and resume around onActivityResult that
                    // Android gives when another app really returns.
                    result.invoke(activity, requestCode, resultCode, data);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
