/*
 * Stand-in for the uni-app (DCloud) WeChat sign-in callback screen: the WeChat app returns to it;
 * the real one hands the answer to the DCloud WeChat feature, the stand-in closes.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
