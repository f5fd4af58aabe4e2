/*
 * Stand-in for the Cloudwalk face-check SDK's set-up of a liveness check. It keeps the licence
 * and the callback for the liveness screen that startActivity opens; the other settings shape
 * the vendor's camera screen, which is not here. setFaceResult would show the SDK's result page.
 */
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.cloudwalk.libproject.callback.FrontDetectCallback;

import java.util.ArrayList;

public class Builder {
    static String licence;
    /** The callback of the check in progress (the SDK holds it for its screens). */
    public static FrontDetectCallback frontDetectCallback;

    public Builder setLicence(String licence) {
        Builder.licence = licence;
        return this;
    }

    public Builder setFrontDetectCallback(FrontDetectCallback callback) {
        frontDetectCallback = callback;
        return this;
    }

    public Builder isFrontHack(boolean frontHack) {
        return this;
    }

    public Builder isServerLive(boolean serverLive) {
        return this;
    }

    public Builder setPlaySound(boolean playSound) {
        return this;
    }

    public Builder setResultPage(boolean resultPage) {
        return this;
    }

    public Builder setPublicFilePath(String path) {
        return this;
    }

    public Builder setLives(ArrayList<Integer> actions, int count, boolean random) {
        return this;
    }

    public Builder setAllowMask(boolean allowMask) {
        return this;
    }

    public void startActivity(Activity activity, Class<? extends Activity> screen) {
        activity.startActivity(new Intent(activity, screen));
    }

    public void setFaceResult(Context context, int resultCode, double score, String faceId, String message) {
    }
}
