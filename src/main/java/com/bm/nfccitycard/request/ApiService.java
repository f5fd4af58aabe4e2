/*
 * Builds the parameter maps of the profile, message and feedback calls and hands each to one
 * ServerRequester, always stamped with date, time and serial. Each call returns at once, and the
 * reply or the network error later reaches the one callback, which is why its type must implement
 * both listener interfaces. A JSONException comes from building the request body, before anything
 * is queued.
 */
package com.bm.nfccitycard.request;

import com.android.volley.Response;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.util.EncryptionUtil;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * The older screens' profile, message and feedback requests, sent as txncode requests through
 * {@link ServerRequester}.
 */
public class ApiService {
	/**
	 * Bound to the application instance; every ServerRequester puts its requests on the same
	 * static queue, so this field holds no queue of its own.
	 */
	private final ServerRequester requester = new ServerRequester(HRBCSTApplication.getInstance());

	/** One page (10) of the user's messages (MyMessageQuery). */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void getMessageList(int pageNo,
			String phone, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "MyMessageQuery");
		params.put("pageseq", String.valueOf(pageNo));
		// The page size is fixed at 10 here, whatever size the calling screen shows.
		params.put("pagerecnum", "10");
		params.put("voucherno", phone);
		params.put("messagetype", "1");
		requester.sendRequest(params, true, callback);
	}

	/** Changes the profile (UserInfoModify): the values given (not null), and the password when newPwd is. */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void updateUserInfo(String icon, String phone,
			String userId, String nickname, String trueName, String idNo, String email, String oldPwd, String newPwd,
			L callback) throws UnsupportedEncodingException, JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "UserInfoModify");
		params.put("mobileno", phone);
		params.put("customerno", userId);
		// Pairs of backend field and value: a null value leaves that field out of the request,
		// while an empty string is still sent and so reaches the backend as empty.
		String[][] values = {{"picurl", icon}, {"nickname", nickname}, {"username", trueName}, {"idno", idNo}, {"mailbox", email}};
		for (String[] value : values) {
			if (value[1] != null) {
				params.put(value[0], value[1]);
			}
		}
		// Only a non-null newPwd adds the password fields. Both the old and the new password are
		// encrypted with the phone as the key source, as LoginService does for register and reset.
		// A null oldPwd is encrypted as the text null.
		if (newPwd != null) {
			params.put("srcLoginPasswd", EncryptionUtil.password(phone, oldPwd));
			params.put("loginPasswd", EncryptionUtil.password(phone, newPwd));
		}
		requester.sendRequest(params, true, callback);
	}

	/** Sends the user's feedback (PersonBizUserSuggestion). */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void submitFeedback(String phone,
			String content, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "PersonBizUserSuggestion");
		params.put("mobileno", phone);
		params.put("suggestion", content);
		requester.sendRequest(params, true, callback);
	}
}
