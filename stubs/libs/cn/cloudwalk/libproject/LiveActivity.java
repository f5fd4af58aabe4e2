/*
 * Stand-in for the Cloudwalk face-check SDK's liveness screen. The check runs only under a
 * licence the SDK accepts, and the stand-in accepts none (see CloudwalkSDK): it reports the
 * refused licence as a failed check and closes.
 */
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.os.Bundle;

import cn.cloudwalk.CloudwalkSDK;

public class LiveActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Builder.frontDetectCallback != null) {
            Builder.frontDetectCallback.onLivenessFail(new CloudwalkSDK().cwInit(this, Builder.licence));
        }
        finish();
    }
}
