/*
 * Subclasses call the three-argument onCreate with their bundle's asset path; it sets a
 * FrameLayout as content, renders the bundle asynchronously, and adds the root view when the
 * render listener reports it. The lifecycle overrides all use mWXSDKInstance, so they assume that
 * onCreate has already run.
 */
package com.aldatra.weex.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the pages that show one Weex bundle of the assets: renders it as WXPageActivity does
 * (the intent's metaData is the page's initial data) and passes the activity's life cycle on to
 * the page instance.
 */
public abstract class JyAbsWxActivity extends AppCompatActivity implements IWXRenderListener {

    protected WXSDKInstance mWXSDKInstance;
    private FrameLayout mContainer;

    /**
     * Not an override of onCreate(Bundle): subclasses must call this one themselves, and it calls
     * super.onCreate for them.
     */
    protected void onCreate(Bundle savedInstanceState, String jsPath, Context context) {
        super.onCreate(savedInstanceState);
        mContainer = new FrameLayout(this);
        setContentView(mContainer);
        mWXSDKInstance = new WXSDKInstance(context);
        mWXSDKInstance.setRenderContainer(new RenderContainer(context));
        // Registered before render so that onViewCreated reaches this activity.
        mWXSDKInstance.registerRenderListener(this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bundleUrl", jsPath);
        // jsPath is both the bundleUrl in params and the asset whose text is rendered; a missing
        // metaData extra gives null initial data.
        mWXSDKInstance.render(jsPath, WXFileUtils.loadAsset(jsPath, context), params,
                getIntent().getStringExtra("metaData"), WXRenderStrategy.APPEND_ASYNC);
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Android throws IllegalStateException when a view that already has a parent is added
        // again.
        if (view.getParent() == null) {
            mContainer.addView(view);
        }
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWXSDKInstance.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWXSDKInstance.onActivityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWXSDKInstance.onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWXSDKInstance.onActivityDestroy();
    }
}
