/*
 * Builds the account requests of the sign-in screens and sends each, stamped, through one
 * ServerRequester; the callback gets the parsed reply or the network error. A password leaves the
 * phone only as EncryptionUtil output. For register and reset the key comes from the mobile
 * number, and for login from the login name as typed, so the same password entered under a
 * nickname is encrypted under a different key.
 */
package com.bm.nfccitycard.request;

import com.android.volley.Response;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.util.EncryptionUtil;

import org.json.JSONException;

import java.util.HashMap;

/**
 * The older screens' account requests (SMS code, register, reset password, login), sent as
 * txncode requests through {@link ServerRequester}.
 */
public class LoginService {
	/**
	 * Built from the application instance and shared by all calls of this object; every
	 * ServerRequester uses the same static queue.
	 */
	private final ServerRequester requester = new ServerRequester(HRBCSTApplication.getInstance());

	/** Sends an SMS code of the given smstype to the mobile number (GetSmsMessage). */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void sendVerifyCode(
			String mobileno, String smstype, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "GetSmsMessage");
		params.put("mobileno", mobileno);
		params.put("smstype", smstype);
		requester.sendRequest(params, true, callback);
	}

	/**
	 * getSmsCode, sendMessageCode and sendSmsCode all forward unchanged to sendVerifyCode, so a
	 * change there affects all four names.
	 */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void getSmsCode(
			String mobileno, String smstype, L callback) throws JSONException {
		sendVerifyCode(mobileno, smstype, callback);
	}

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void sendMessageCode(
			String mobileno, String smstype, L callback) throws JSONException {
		sendVerifyCode(mobileno, smstype, callback);
	}

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void sendSmsCode(
			String mobileno, String smstype, L callback) throws JSONException {
		sendVerifyCode(mobileno, smstype, callback);
	}

	/** Registers a user with nickname, e-mail and login password (UserInfoReg). */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void register(String email, String mobileno,
			String messagecheck, String username, String password, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "UserInfoReg");
		// Registration always sends loginmode 0, while login takes the mode from its caller.
		params.put("loginmode", "0");
		params.put("nickname", username);
		params.put("mailbox", email);
		params.put("mobileno", mobileno);
		params.put("messagecheck", messagecheck);
		// Keyed by mobileno rather than the nickname, so this ciphertext equals what login
		// produces when the user logs in with the same number and password.
		params.put("loginpasswd", EncryptionUtil.password(mobileno, password));
		requester.sendRequest(params, true, callback);
	}

	/** Sets a new login password after an SMS check (LosePassword). */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void resetPassword(String mobileno,
			String password, String messagecheck, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "LosePassword");
		params.put("mobileno", mobileno);
		params.put("messagecheck", messagecheck);
		// The reset uses the mobile number as key source, like register; the field is named
		// loginPasswd here but loginpasswd in register and login.
		params.put("loginPasswd", EncryptionUtil.password(mobileno, password));
		requester.sendRequest(params, true, callback);
	}

	/** Logs in by login name (mobile number or nickname) and password (UserLogin). */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void login(String loginmode,
			String loginname, String password, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "UserLogin");
		params.put("loginmode", loginmode);
		params.put("loginname", loginname);
		// The key comes from loginname exactly as typed, whether it is a number or a nickname.
		params.put("loginpasswd", EncryptionUtil.password(loginname, password));
		params.put("logintype", "0");
		requester.sendRequest(params, true, callback);
	}
}
