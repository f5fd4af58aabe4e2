/*
 * Stand-in for the Weex page instance: the host's object that a module reaches its activity
 * through. No JavaScript engine runs here: render shows the page bundle's text in a plain view,
 * and the global events fired to the page's script are kept in order in globalEvents.
 */
package com.taobao.weex;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taobao.weex.common.WXRenderStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;
    private RenderContainer mRenderContainer;
    private IWXRenderListener mRenderListener;
    /** The global events the page's script was sent, by name. */
    public final List<String> globalEvents = new ArrayList<String>();

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setRenderContainer(RenderContainer container) {
        mRenderContainer = container;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    public void render(String pageName, String template, Map<String, Object> options, String jsonInitData,
                       WXRenderStrategy flag) {
        if (mRenderListener == null) {
            return;
        }
        if (TextUtils.isEmpty(template)) {
            mRenderListener.onException(this, "-1002", "template is empty: " + pageName);
            return;
        }
        TextView page = new TextView(mContext);
        page.setText(template);
        View view = page;
        if (mRenderContainer != null) {
            mRenderContainer.addView(page, new ViewGroup.LayoutParams(-1, -1));
            view = mRenderContainer;
        }
        mRenderListener.onViewCreated(this, view);
        mRenderListener.onRenderSuccess(this, -1, -1);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEvents.add(eventName);
    }

    /**
     * Empty here, while Weex's own instance passes resume, pause and stop on to the page's modules
     * and components.
     */
    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    /**
     * Only drops the listener, so any later render call returns at once; Weex's own instance
     * destroys itself and its modules here.
     */
    public void onActivityDestroy() {
        mRenderListener = null;
    }
}
