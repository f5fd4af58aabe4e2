/*
 * Stand-in for the Cloudwalk face-check SDK's guide screen: it goes straight on to the check.
 */
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LiveStartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LiveActivity.class));
        finish();
    }
}
