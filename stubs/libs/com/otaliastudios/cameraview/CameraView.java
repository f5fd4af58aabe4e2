/*
 * Stand-in for CameraView 1.x (a camera is a device; the 1.x API is not served and 2.x needs
 * AndroidX): a plain dark view. While started (it then holds the device's camera, inUse),
 * capturePicture hands its listeners, on the main thread, the JPEG that the setting "picture"
 * holds (a test's own photo), else a grey frame.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    public static byte[] picture;
    /** The view that holds the device's camera, from start to stop or destroy; null when none does. */
    public static CameraView inUse;

    private final List<CameraListener> listeners = new ArrayList<>();
    private boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void start() {
        started = true;
        inUse = this;
    }

    public void stop() {
        started = false;
        if (inUse == this) {
            inUse = null;
        }
    }

    /** One lens only: both facings see the same picture. */
    public void toggleFacing() {
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void capturePicture() {
        if (!started) {
            return;
        }
        final byte[] jpeg = picture != null ? picture : greyFrame();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    private static byte[] greyFrame() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
