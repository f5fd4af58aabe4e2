/*
 * Shows the personal center: the user's avatar, nickname and phone, plus a row of entries that
 * open other screens. Every entry row sends its clicks to the single onClick, which fills one
 * Intent with the target class for the clicked row's id. The help, about-us and terms rows all
 * open UserCommonActivity and differ only in the "type" extra that it reads to pick its title. The
 * account entry first checks the stored idno and, if it is empty, shows a dialog that leads to
 * CertificationActivity instead. onStart reloads the avatar, nickname and phone from
 * PersonalHelper each time the screen becomes visible.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.CertificationActivity;
import com.bm.nfccitycard.activity.maincard.MyAccountActivity;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.CircleImageView;
import com.bm.nfccitycard.view.CustomDialog.AlertDialogBuilder;
import com.bm.nfccitycard.view.NavigationBar;
import com.squareup.picasso.Picasso;

/**
 * 个人中心界面，用户可以查看订单 ，优惠券，以及各种设置
 *
 */
public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 头部导航条
     */
    private NavigationBar navBar;
    // 用户头像
    private CircleImageView avatarView;
    // 用户昵称
    private TextView nicknameText;
    // 用户手机号码
    private TextView phoneText;
    // 查看用户账户
    private LinearLayout myAccountLayout;
    // 查看用户订单
    private LinearLayout myOrderLayout;
    // 查看用户优惠券
    private LinearLayout myCouponLayout;
    // 用户分享
    private LinearLayout shareLayout;
    // 用户设置
    private LinearLayout settingLayout;
    // 用户反馈
    private LinearLayout feedbackLayout;
    // 用户信息入口
    private LinearLayout headerLayout;
    // 使用帮助
    private LinearLayout helperLayout;
    // 关于我们
    private LinearLayout aboutUsLayout;
    // 服务条款
    private LinearLayout serviceTermsLayout;

    public void findViews() {
        avatarView = (CircleImageView) findViewById(R.id.civ_usercenter_icon);
        navBar = (NavigationBar) findViewById(R.id.navbar);
        myOrderLayout = (LinearLayout) findViewById(R.id.ll_usercenter_myorder);
        myCouponLayout = (LinearLayout) findViewById(R.id.ll_usercenter_mycoupon);
        shareLayout = (LinearLayout) findViewById(R.id.ll_usercenter_share);
        settingLayout = (LinearLayout) findViewById(R.id.ll_usercenter_setting);
        feedbackLayout = (LinearLayout) findViewById(R.id.ll_usercenter_feedback);
        headerLayout = (LinearLayout) findViewById(R.id.ll_usercenter_header);
        helperLayout = (LinearLayout) findViewById(R.id.ll_usercenter_helper);
        aboutUsLayout = (LinearLayout) findViewById(R.id.ll_usercenter_aboutus);
        serviceTermsLayout = (LinearLayout) findViewById(R.id.ll_usercenter_serviceterms);
        nicknameText = (TextView) findViewById(R.id.tv_usercenter_nickname);
        phoneText = (TextView) findViewById(R.id.tv_usercenter_phone);
        myAccountLayout = (LinearLayout) findViewById(R.id.ll_usercenter_myaccount);
    }

    public void initData() {
        navBar.setTitle("\u4e2a\u4eba\u4e2d\u5fc3");
        // Fills the nickname and phone only when PersonalHelper has a non-empty value; onStart
        // sets both again without this check.
        if (!TextUtils.isEmpty(PersonalHelper.getInstance(this).getUserNickName())) {
            nicknameText.setText(PersonalHelper.getInstance(this).getUserNickName());
        }
        if (!TextUtils.isEmpty(PersonalHelper.getInstance(this).getUserPhone())) {
            phoneText.setText(PersonalHelper.getInstance(this).getUserPhone());
        }
    }

    public void bindListeners() {
        // Most entry rows share this activity as their click listener, so their ids must each have
        // a case in onClick to open anything.
        navBar.bindActivity(this);
        myOrderLayout.setOnClickListener(this);
        myCouponLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        headerLayout.setOnClickListener(this);
        myAccountLayout.setOnClickListener(this);
        helperLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        serviceTermsLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One Intent is created per click, and each case sets its own target class on it.
        Intent intent = new Intent();
        switch (v.getId()) {
            // 点击头像进入用户信息界面
            case R.id.ll_usercenter_header:
                intent.setClass(this, UserManagementActivity.class);
                startActivity(intent);
                break;
            // 点击订单列表进入订单界面
            case R.id.ll_usercenter_myorder:
                intent.setClass(this, MyOrderActivity.class);
                startActivity(intent);
                break;
            // 点击优惠券进入优惠券界面
            case R.id.ll_usercenter_mycoupon:
                intent.setClass(this, MyCouponActivity.class);
                startActivity(intent);
                break;
            // 点击我的账户进入我的账户界面
            case R.id.ll_usercenter_myaccount:
                // An empty idno (the user info bean's identity number field) blocks the account
                // screen and shows a dialog instead. Confirming opens CertificationActivity, while
                // cancelling just closes the dialog.
                if (TextUtils.isEmpty(PersonalHelper.getInstance(context).getUserInfoBean().idno)) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(R.string.prompt);
                    builder.setMessage("\u60a8\u7684\u8d26\u53f7\u672a\u8fdb\u884c\u5b9e\u540d\u8ba4\u8bc1,\u8bf7\u524d\u5f80\u8fdb\u884c\u8ba4\u8bc1");
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses a new Intent here because this runs later, inside the dialog
                            // callback, and is unrelated to the outer one.
                            Intent intent1 = new Intent(context, CertificationActivity.class);
                            startActivity(intent1);
                            dialog.dismiss();

                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    builder.create().show();
                } else {
                    intent.setClass(context, MyAccountActivity.class);
                    startActivity(intent);
                }
                break;
            // 点击设置进入设置界面
            case R.id.ll_usercenter_setting:
                intent.setClass(this, MySettingActivity.class);
                startActivity(intent);
                break;
            // 点击意见反馈进入反馈界面
            case R.id.ll_usercenter_feedback:
                intent.setClass(this, UserFeedBackActivity.class);
                startActivity(intent);
                break;
            // 使用帮助按钮
            case R.id.ll_usercenter_helper:
                // The values 1, 2 and 3 for "type" must match the branches in
                // UserCommonActivity.initData; any other value leaves that screen without a title.
                intent.setClass(this, UserCommonActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            // 关于我们按钮
            case R.id.ll_usercenter_aboutus:
                intent.setClass(this, UserCommonActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
            // 服务条款按钮
            case R.id.ll_usercenter_serviceterms:
                intent.setClass(this, UserCommonActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
                break;
            case R.id.ll_usercenter_news:
                intent.setClass(this, MyNewsActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercenter);
        findViews();
        initData();
        bindListeners();
    }

    @Override
    protected void onStart() {
        // 判断用户头像是否已经有值
        if (!TextUtils.isEmpty(PersonalHelper.getInstance(context).getUserIcon())) {
            // Loads the avatar only when an icon value is stored, resizing it to 320 x 320 before
            // placing it in the round image view.
            Picasso.with(context).load(PersonalHelper.getInstance(context).getUserIcon()).resize(320, 320)
                    .into(avatarView);
        }
        // Sets nickname and phone even when they are empty, so values changed on other screens
        // appear when the user returns here.
        nicknameText.setText(PersonalHelper.getInstance(this).getUserNickName());
        phoneText.setText(PersonalHelper.getInstance(this).getUserPhone());
        super.onStart();
    }
}
