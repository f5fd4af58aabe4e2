/*
 * Each init call opens the user_info preferences anew. Every value is a string: getters return an
 * empty string for a key never written, and setters save one key at a time with apply. getUserInfo
 * parses the stored login JSON into a User on each call, so changes to the returned object are not
 * saved unless setUserInfo is called with new JSON.
 */
package com.bm.nfccitycard.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bm.nfccitycard.entity.User;

/**
 * The logged-in user as the native screens store it. It shares the "user_info" file and, where
 * the values are the same, the keys with {@link PersonalHelper}.
 */
public class UserInfoUtil {
	private final SharedPreferences prefs;

	private UserInfoUtil(Context context) {
		prefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	public static UserInfoUtil init(Context context) {
		return new UserInfoUtil(context);
	}

	private String get(String key) {
		// With an empty default a caller cannot tell a missing value from a stored empty one.
		return prefs.getString(key, "");
	}

	private void put(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after a setter already sees the new value.
		prefs.edit().putString(key, value).apply();
	}

	/** The whole login reply (txninfo JSON). */
	public void setUserInfo(String json) { put("user_info_json", json); }
	/**
	 * Malformed stored JSON makes Gson throw here instead of returning a User.
	 */
	public User getUserInfo() { return GsonParseUtil.getInstance().parseToBean(get("user_info_json"), User.class); }

	public String getUserId() { return get("user_info_id"); }
	public void setUserId(String id) { put("user_info_id", id); }

	/** "1" once the user's identity is certified, else "0". */
	public String getUserCert() { return get("user_info_cert"); }
	public void setUserCert(String cert) { put("user_info_cert", cert); }

	public String getUserIDNo() { return get("user_info_idnumber"); }
	public void setUserIDNo(String idNo) { put("user_info_idnumber", idNo); }

	public void setUserAttath(String attach) { put("user_info_attach", attach); }

	public String getUserPhone() { return get("user_info_phone"); }
	public void setUserPhone(String phone) { put("user_info_phone", phone); }

	public String getUserNickName() { return get("user_info_nickName"); }
	public void setUserNickName(String nickName) { put("user_info_nickName", nickName); }

	/** The real name. */
	public String getUserName() { return get("user_info_truename"); }
	public void setUserName(String name) { put("user_info_truename", name); }

	public String getUserEmail() { return get("user_info_mailbox"); }
	public void setUserEmail(String email) { put("user_info_mailbox", email); }

	public String getUserPic() { return get("user_info_icon"); }
	public void setUserPic(String url) { put("user_info_icon", url); }

	public String getUserLoginName() { return get("user_info_loginname"); }
	public void setUserLoginName(String loginName) { put("user_info_loginname", loginName); }

	/**
	 * Stored under userPassword, without the user_info_ prefix the other fields use.
	 */
	public String getUserLoginPasswd() { return get("userPassword"); }
	public void setUserLoginPasswd(String password) { put("userPassword", password); }
}
