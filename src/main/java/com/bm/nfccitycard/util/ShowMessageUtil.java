/*
 * Builds and shows ConfirmDialog pop-ups in the customDialog style for recurring prompts: a
 * general confirm or cancel question, a call confirmation, a login prompt and a go-home notice.
 * Each method creates a fresh dialog on every call, fills in its texts and click handlers, and
 * shows it. Where a cancel button is set, its handler only dismisses the dialog. The two methods
 * that take a caller's confirm listener set it unchanged and return the dialog, so the caller can
 * close it from that listener.
 */
package com.bm.nfccitycard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity1.HomePagerActivity;
import com.bm.nfccitycard.activity1.user.LoginActivity;
import com.bm.nfccitycard.view.ConfirmDialog;

public class ShowMessageUtil {

    /**
     * 弹出可点击的Dialog提示框信息
     */
    public static ConfirmDialog showDialoglistener(String btn, Context mContext, String title, String content, View.OnClickListener listener) {

        final ConfirmDialog dialog = new ConfirmDialog(mContext,
                R.style.customDialog);
        dialog.setCancelable(false);
        dialog.setTitleText(title);
        dialog.setContentText( content);
        dialog.setConfirmText(btn);
        dialog.setConfirmListener(listener);
        dialog.show();
        // The cancel text and its dismiss-only handler are set after show() here, unlike showDial
        // and showDialogLogin, which set everything first.
        dialog.setCancelText("取消");
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
    //拨打电话
    public static void showDial(Context mActivity, String phone) {
        final ConfirmDialog dialog = new ConfirmDialog(mActivity,
                R.style.customDialog);
        dialog.setTitleText("拨打：" + phone);
        dialog.setContentText("");
        dialog.setConfirmText("确定");
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(intent.ACTION_CALL);
                // For example, a phone of "12345" becomes the URI tel:12345.
                Uri data = Uri.parse("tel:" + phone);
                intent.setData(data);
                mActivity.startActivity(intent);
            }
        });
        dialog.setCancelText("取消");
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * 提示登录框
     */
    public static void showDialogLogin(Context mActivity) {
        final ConfirmDialog dialog = new ConfirmDialog(mActivity,
                R.style.customDialog);
        dialog.setTitleText("是否登录？");
        dialog.setContentText("");
        dialog.setConfirmText("确定");
        dialog.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
                dialog.dismiss();
            }
        });
        dialog.setCancelText("取消");
        dialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }



    /**
     * 弹出不可关闭可点击的Dialog提示框信息
     */
    public static ConfirmDialog showConform(String btn, Context mContext, String title, String content, View.OnClickListener listener) {

        final ConfirmDialog dialog = new ConfirmDialog(mContext,
                R.style.customDialog);
        dialog.setCancelable(false);
        dialog.setTitleText(title);
        dialog.setConfirmStyle();
        dialog.setContentText( content);
        dialog.setConfirmText(btn);
        dialog.setConfirmListener(listener);
        dialog.show();
        dialog.setCancelText("取消");
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }


    /**
     * 弹出不可关闭、带返回首页按钮的Dialog提示框信息
     */
    public static void showDialogBackHomePager(Context mActivity, String title, String content) {

        final ConfirmDialog dialog = new ConfirmDialog(mActivity,
                R.style.customDialog);
        dialog.setCancelable(false);
        dialog.setTitleText(title);
        dialog.setContentText(content);
        dialog.setConfirmText("返回首页");
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, HomePagerActivity.class));
            }
        });
        dialog.show();
    }
}
