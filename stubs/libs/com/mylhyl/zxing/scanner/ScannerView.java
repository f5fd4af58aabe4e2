/*
 * Stand-in for the mylhyl zxing camera scanner view (a device): while the preview runs it looks at
 * a frame every 100 ms, and the code that a test or StartApp holds in front of the camera
 * (showCode) is read once and handed to the listener; decoding then stops until
 * restartPreviewAfterDelay or onResume.
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

public class ScannerView extends FrameLayout {
    private static String inFront;
    private OnScannerCompletionListener listener;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            String code = inFront;
            if (code == null || listener == null) {
                postDelayed(this, 100);
                return;
            }
            inFront = null;
            Result result = new Result(code, code.getBytes(), null, BarcodeFormat.QR_CODE);
            listener.onScannerCompletion(result, ResultParser.parseResult(result), null);
        }
    };

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Holds a QR code with this text in front of the camera (null takes it away). */
    public static void showCode(String text) {
        inFront = text;
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void setScannerOptions(ScannerOptions options) {
    }

    public void restartPreviewAfterDelay(long delayMillis) {
        removeCallbacks(frame);
        postDelayed(frame, delayMillis);
    }

    public void onResume() {
        restartPreviewAfterDelay(0);
    }

    public void onPause() {
        removeCallbacks(frame);
    }
}
