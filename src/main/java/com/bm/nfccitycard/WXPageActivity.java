/*
 * Hosts one Weex page per activity, chosen by a URI from the intent, and renders it into
 * mContainer. render picks the URI and applies optional colours from metaData. A posted runnable
 * then sets one flag per known script name and loads the script as an asset. Those flags drive the
 * lifecycle: which pages re-render on resume, which finish when paused, whether back ends the
 * process, and whether the settings page's update receiver is registered and later unregistered.
 * Lifecycle calls are forwarded to the current WXSDKInstance.
 */
package com.bm.nfccitycard;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.module.NavigatorActivityManager;
import com.bm.nfccitycard.utils.update.UpdateHelper;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;

import java.util.HashMap;
import java.util.Map;

public class WXPageActivity extends AppCompatActivity implements IWXRenderListener {

    /** The update server that the settings page's version check asks (a setting). */
    public static String updateUrl = "http://update.example:60000/?platform=ZHQZ";

    /**
     * Stays true until the first onResume ends, so the resume that follows onCreate does not
     * render a second time.
     */
    boolean isCreate = true;
    WXSDKInstance mWXSDKInstance;
    private FrameLayout mLayout;
    private ViewGroup mContainer;
    /**
     * Set from substrings of the page URL in render. Each true value changes how onResume,
     * onPause, onBackPressed or onDestroy treat this page.
     */
    boolean mIsLoginPage, mIsRegisterPage, mIsForgetPage, mIsCardAddPage, mIsProfileEdit,
            mIsUpdateTradePasswordValid, mIsUpdatePhoneValid, mIsResetPasswordValid,
            mIsTrueAuth, mIsInvoiceHome, mIsChooseRecharge, mIsEditMenu, mIsCardPackageDetail,
            mIsBusQRCodeRecordList, mIsSettings, mIsTicketList, mIsTicketBuyConfirm,
            mIsTicketUseRecordList;
    Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weex);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        mLayout = (FrameLayout) findViewById(R.id.layout);
        mContainer = (ViewGroup) findViewById(R.id.container);
        render();
    }

    /**
     * A bundleUrl extra wins over the intent data when both are present. With neither, the
     * activity shows a toast and finishes.
     */
    private void render() {
        Uri data = getIntent().getData();
        Bundle extras = getIntent().getExtras();
        if (data != null) {//从外面跳转过来的，通过scheme.
            mUri = data;
        }
        if (extras != null) {
            String bundleUrl = extras.getString("bundleUrl");
            if (!TextUtils.isEmpty(bundleUrl)) {
                mUri = Uri.parse(bundleUrl);
            }
            String metaData = extras.getString("metaData");
            if (!TextUtils.isEmpty(metaData)) {
                //解析metaData对页面进行处理
                JSONObject jObj = JSONObject.parseObject(metaData);
                // A bad colour string makes Color.parseColor throw, and the empty catch ends the
                // whole block, so a bad statusBarBgColor also skips pageBgColor.
                try {
                    String statusBarBgColor = jObj.getString("statusBarBgColor");
                    if (!TextUtils.isEmpty(statusBarBgColor)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(Color.parseColor(statusBarBgColor));
                        }
                    }
                    String pageBgColor = jObj.getString("pageBgColor");
                    if (!TextUtils.isEmpty(pageBgColor)) {
                        mLayout.setBackgroundColor(Color.parseColor(pageBgColor));
                    }
                } catch (Exception e) {
                }
            }
        }
        if (mUri == null) {//错误情况
            Toast.makeText(this, "the uri is empty!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // On a re-render the old instance is destroyed and its views removed first, so only one
        // page sits in the container.
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityDestroy();
            mContainer.removeAllViews();
        }
        mWXSDKInstance = new WXSDKInstance(this);
        RenderContainer container = new RenderContainer(this);
        mWXSDKInstance.setRenderContainer(container);
        mWXSDKInstance.registerRenderListener(this);
        // The rest runs later on the main thread through mContainer's message queue, not inside
        // the current call.
        mContainer.post(new Runnable() {
            @Override
            public void run() {
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                Map<String, Object> params = new HashMap<String, Object>();
                Map<String, Object> pageParams = new HashMap<String, Object>();
                pageParams.put("platform", "Android");
                params.put("params", pageParams);
                String url = mUri.toString();

                // Every "http:/" is removed only when "weex/js/" appears after index 0:
                // "http:/weex/js/settings.js" becomes "weex/js/settings.js", the form passed to
                // loadAsset. A URL that starts with "weex/js/" is left unchanged.
                if (url.indexOf("weex/js/") > 0) {
                    url = url.replace("http:/", "");
                }

                // These are plain substring tests, so any URL containing a script name sets that
                // page's flag, query text included.
                mIsLoginPage = url.contains("login.js");
                mIsRegisterPage = url.contains("register.js");
                mIsForgetPage = url.contains("forgetPassword.js");
                mIsCardAddPage = url.contains("cardPackageAdd.js");
                mIsProfileEdit = url.contains("profileEdit.js");
                mIsUpdateTradePasswordValid = url.contains("updateTradePasswordValid.js");
                mIsUpdatePhoneValid = url.contains("updatePhoneValid.js");
                mIsResetPasswordValid = url.contains("resetPasswordValid.js");
                mIsTrueAuth = url.contains("trueNameAuth.js");
                mIsInvoiceHome = url.contains("invoiceHome.js");
                mIsChooseRecharge = url.contains("chooseRecharge.js");
                mIsEditMenu = url.contains("editMenu.js");
                mIsCardPackageDetail = url.contains("cardPackageDetail.js");
                mIsBusQRCodeRecordList = url.contains("busQRCodeRecordList.js");
                mIsSettings = url.contains("settings.js");
                mIsTicketList = url.contains("ticketList.js");
                mIsTicketBuyConfirm = url.contains("ticketBuyConfirm.js");
                mIsTicketUseRecordList = url.contains("ticketUseRecordList.js");

                // The null check keeps re-renders of the settings page from registering a second
                // receiver.
                if (mIsSettings && checkUpdateVersionBroadcastReceiver == null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("checkUpdateVersion");

                    checkUpdateVersionBroadcastReceiver = new CheckUpdateVersionBroadcastReceiver();
                    registerReceiver(checkUpdateVersionBroadcastReceiver, filter);
                }

                params.put("bundleUrl", mUri.toString());
                // The asset text is rendered with the unstripped URI as bundleUrl and a params map
                // carrying platform "Android".
                mWXSDKInstance.render("WXSample", WXFileUtils.loadAsset(url, WXPageActivity.this), params, null, WXRenderStrategy.APPEND_ASYNC);
            }
        });
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // addView throws if the view already has a parent, so a view that is already attached is
        // only laid out again.
        if (view.getParent() == null) {
            mContainer.addView(view);
        }
        mContainer.requestLayout();
        mContainer.setVisibility(View.VISIBLE);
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
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityResume();
        }

        // Every resume after the first re-renders the page from scratch unless it is one of the
        // listed pages. Pages left off the list, such as settings or the QR code record list,
        // therefore reload whenever the activity returns to the foreground.
        if (!isCreate && !mIsRegisterPage && !mIsLoginPage && !mIsForgetPage && !mIsCardAddPage
                && !mIsProfileEdit && !mIsTrueAuth && !mIsInvoiceHome && !mIsChooseRecharge
                && !mIsEditMenu && !mIsCardPackageDetail && !mIsTicketList && !mIsTicketBuyConfirm
                && !mIsTicketUseRecordList) {
            render();
        }

        // The profile edit page keeps its instance and is told to refresh through a global event
        // instead.
        if (mIsProfileEdit) {
            Map<String, Object> mDatas = new HashMap<String, Object>();
            mWXSDKInstance.fireGlobalEventCallback("profileEditRefreshData", mDatas);
        }

        isCreate = false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityPause();
        }
        // The three validation pages finish as soon as they leave the foreground, so they are not
        // kept in the back stack.
        if (mIsUpdateTradePasswordValid || mIsUpdatePhoneValid || mIsResetPasswordValid) {
            finish();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityStop();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityDestroy();
        }

        // Unregisters only for the settings page, the only page for which render registers this
        // receiver.
        if (mIsSettings) {
            unregisterReceiver(checkUpdateVersionBroadcastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the login page clears the tracked activities and ends the process with
        // System.exit(0). Other pages just finish.
        if (mIsLoginPage) {
            finish();
            NavigatorActivityManager.clearActivity();
            System.exit(0);
        } else {
            finish();
        }
    }

    CheckUpdateVersionBroadcastReceiver checkUpdateVersionBroadcastReceiver;

    class CheckUpdateVersionBroadcastReceiver extends BroadcastReceiver {
        @TargetApi(21)
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each "checkUpdateVersion" broadcast runs a version check against updateUrl with the
            // flag set to true.
            UpdateHelper.checkVersion(WXPageActivity.this, updateUrl, true);
        }
    }

}
