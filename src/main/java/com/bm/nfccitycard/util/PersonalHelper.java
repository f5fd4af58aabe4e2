/*
 * Stores the signed-in user's profile fields as strings in a SharedPreferences file named
 * "user_info", reached through one lazily created instance. getInstance must run before any other
 * method, because every accessor goes through the static spf field that it creates. Only the
 * Context from the first call is used. Each setter and getter pair reads and writes one fixed key,
 * while setUserInfo keeps the whole LoginRegisterBean as Gson JSON under a separate key.
 */
package com.bm.nfccitycard.util;

import android.content.Context;

import com.bm.corelibs.util.SharedPreferencesUtil;
import com.bm.nfccitycard.bean.LoginRegisterBean;
import com.google.gson.Gson;

/**
 * SharedPreferences的帮助类
 * <p/>
 */
public class PersonalHelper {

    /**
     * Shared by every caller; it is built once from the first Context given to getInstance and
     * never replaced afterwards.
     */
    private static SharedPreferencesUtil spf;
    private static PersonalHelper instance;

    private PersonalHelper() {
    }

    /**
     * The first call creates both the instance and the store; later calls return the same object
     * and ignore the Context they pass in.
     */
    public static PersonalHelper getInstance(Context mContext) {
        if (instance == null) {
            instance = new PersonalHelper();
        }
        if (spf == null) {
            spf = new SharedPreferencesUtil(mContext, "user_info");
        }
        return instance;
    }

    public void clearAll() {
        spf.clear();
    }

    /**
     * Removes only the login flag written by setIsLogin and keeps every other profile key;
     * clearAll wipes the whole file instead.
     */
    public void clearLogin() {
        spf.remove("user_info_is");
    }

    /**
     * Saves the whole bean as one JSON string under its own key, so the single-field keys below
     * are not touched by this call.
     */
    public void setUserInfo(LoginRegisterBean data) {
        spf.putString("USER_INFOBEAN", new Gson().toJson(data).toString());
    }

    /**
     * Builds a new bean from the JSON saved by setUserInfo on every call, so edits to the returned
     * object are not stored until setUserInfo runs again.
     */
    public LoginRegisterBean getUserInfoBean() {
        return new Gson().fromJson(spf.getString("USER_INFOBEAN"), LoginRegisterBean.class);
    }

    //用户id
    public void setUserId(String string) {
        spf.putString("user_info_id", string);
    }

    public String getUserId() {
        return spf.getString("user_info_id");
    }

    //用户昵称
    public void setUserNickName(String string) {
        spf.putString("user_info_nickName", string);
    }

    public String getUserNickName() {
        return spf.getString("user_info_nickName");
    }


    //用户真实姓名
    public void setUserTrueName(String string) {
        spf.putString("user_info_truename", string);
    }

    public String getUserTrueName() {
        return spf.getString("user_info_truename");
    }

    //用户手机号
    public void setUserPhone(String string) {
        spf.putString("user_info_phone", string);
    }

    public String getUserPhone() {
        return spf.getString("user_info_phone");
    }

    //用户头像
    public void setUserIcon(String string) {
        spf.putString("user_info_icon", string);
    }

    public String getUserIcon() {
        return spf.getString("user_info_icon");
    }


    //城市
    public void setCityName(String string) {
        spf.putString("user_info_city", string);
    }

    public String getCityName() {
        return spf.getString("user_info_city");
    }

    //用户身份证号码
    public void setUserIDNumber(String string) {
        spf.putString("user_info_idnumber", string);
    }

    public String getUserIDNumber() {
        return spf.getString("user_info_idnumber");
    }

    //用户邮箱地址
    public void setUserMailBox(String string) {
        spf.putString("user_info_mailbox", string);
    }

    public String getUserMailBox() {
        return spf.getString("user_info_mailbox");
    }

    //手势密码
    public void setUserGestureLock(String string) {
        spf.putString("user_info_gesturelock", string);
    }

    public String getUserGestureLock() {
        return spf.getString("user_info_gesturelock");
    }

    //用户是否登录
    public void setIsLogin(String string) {
        // The login state is kept as a string rather than a boolean, and clearLogin deletes this
        // same key.
        spf.putString("user_info_is", string);
    }

    public String getIsLogin() {
        return spf.getString("user_info_is");
    }

    //用户密码
    public void setUserPassword(String string) {
        spf.putString("userPassword", string);
    }

    public String getUserPassword() {
        return spf.getString("userPassword");
    }

}
