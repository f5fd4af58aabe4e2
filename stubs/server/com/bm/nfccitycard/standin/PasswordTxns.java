package com.bm.nfccitycard.standin;

import com.bm.nfccitycard.standin.Backend.Refusal;
import com.bm.nfccitycard.standin.Backend.User;

import java.util.HashMap;

/**
 * The backend stand-in's password and profile txncodes: a forgotten login password, a changed one
 * (and the other profile fields of UserInfoModify), and the real-name registration.
 */
class PasswordTxns {

	static void register(final Backend backend) {
		// Sets a new login password for the number, after its SMS code.
		backend.txns.put("LosePassword", request -> {
			String mobileno = request.get("mobileno");
			backend.checkSms(mobileno, "LosePassword", request.get("messagecheck"));
			User user = backend.user(mobileno);
			if (user == null || !mobileno.equals(user.mobileno)) {
				throw new Refusal("000014", "用户不存在");
			}
			user.password = Backend.decrypt(mobileno, request.get("loginPasswd"));
			return new HashMap<>();
		});
		// Changes the login password (the old one must match), the e-mail or the picture.
		backend.txns.put("UserInfoModify", request -> {
			User user = backend.customer(request.get("customerno"));
			String mobileno = request.get("mobileno");
			if (request.get("loginPasswd") != null) {
				if (!Backend.decrypt(mobileno, String.valueOf(request.get("srcLoginPasswd"))).equals(user.password)) {
					throw new Refusal("000016", "原密码错误");
				}
				user.password = Backend.decrypt(mobileno, request.get("loginPasswd"));
			}
			if (request.get("mailbox") != null) {
				user.mailbox = request.get("mailbox");
			}
			if (request.get("picurl") != null) {
				user.picurl = request.get("picurl");
			}
			if (request.get("nickname") != null) {
				user.nickname = request.get("nickname");
				user.username = request.get("username");
				user.idno = request.get("idno");
			}
			return new HashMap<>();
		});
		// Registers the user's real name and ID number, and the trade password, after the SMS code.
		backend.txns.put("UserInfoCert", request -> {
			String mobileno = request.get("mobileno");
			backend.checkSms(mobileno, "UserInfoCert", request.get("messagecheck"));
			User user = backend.customer(request.get("customerno"));
			user.username = request.get("username");
			user.idno = request.get("idno");
			user.payPassword = Backend.decrypt(mobileno, request.get("accoutpassword"));
			user.ifcert = "1";
			return new HashMap<>();
		});
	}
}
