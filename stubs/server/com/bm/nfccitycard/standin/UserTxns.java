package com.bm.nfccitycard.standin;

import com.bm.nfccitycard.standin.Backend.Refusal;
import com.bm.nfccitycard.standin.Backend.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The backend stand-in's user txncodes: SMS codes, registration, login, and the app version.
 */
class UserTxns {

	static void register(final Backend backend) {
		// Sends a code; with optype 1 checks the code the user typed instead.
		backend.txns.put("GetSmsMessage", request -> {
			String mobileno = request.get("mobileno"), smstype = request.get("smstype");
			if ("1".equals(request.get("optype"))) {
				backend.checkSms(mobileno, smstype, request.get("messagecheck"));
			} else if (mobileno == null || !mobileno.matches("1\\d{10}")) {
				throw new Refusal("000012", "手机号码格式错误");
			} else if ("UserInfoReg".equals(smstype) && registered(backend.user(mobileno))) {
				throw new Refusal("000013", "该手机号已注册");
			} else {
				backend.sendSms(mobileno, smstype);
			}
			return new HashMap<>();
		});
		backend.txns.put("checkLoginname", request -> {
			if (backend.user(request.get("username")) != null) {
				throw new Refusal("000015", "用户名已存在");
			}
			return new HashMap<>();
		});
		// Registers a user, or completes one that has no nickname yet (loginmode 0).
		backend.txns.put("UserInfoReg", request -> {
			String mobileno = request.get("mobileno");
			backend.checkSms(mobileno, "UserInfoReg", request.get("messagecheck"));
			User user = backend.user(mobileno);
			User named = backend.user(request.get("nickname"));
			if (registered(user)) {
				throw new Refusal("000013", "该手机号已注册");
			} else if (named != null && named != user) {
				throw new Refusal("000015", "用户名已存在");
			}
			if (user == null) {
				user = new User();
				user.customerno = backend.nextCustomerNo();
				user.mobileno = mobileno;
				backend.users.add(user);
			}
			user.nickname = request.get("nickname");
			user.username = request.get("username");
			user.idno = request.get("idno");
			user.mailbox = request.get("mailbox");
			user.password = Backend.decrypt(mobileno, request.get("loginpasswd"));
			if (request.get("accoutpassword") != null) {
				user.payPassword = Backend.decrypt(mobileno, request.get("accoutpassword"));
			}
			if (request.get("openId") != null) {
				user.openId = request.get("openId");
				user.unionid = request.get("unionid");
			}
			return new HashMap<>();
		});
		// By login name (mobile number or nickname) and password, or by WeChat openId. attach "1":
		// no such WeChat user yet; "0": the user must complete the registration.
		backend.txns.put("UserLogin", request -> {
			Map<String, Object> answer = new HashMap<>();
			User user;
			String openId = request.get("openId");
			if (openId != null) {
				user = null;
				for (User each : backend.users) {
					user = openId.equals(each.openId) ? each : user;
				}
				if (user == null) {
					answer.put("attach", "1");
					return answer;
				}
			} else {
				String loginname = request.get("loginname");
				user = backend.user(loginname);
				if (user == null || user.password != null
						&& !user.password.equals(Backend.decrypt(loginname, String.valueOf(request.get("loginpasswd"))))) {
					throw new Refusal("000011", "用户名或密码错误");
				}
			}
			answer.put("mobileno", user.mobileno);
			answer.put("idno", user.idno);
			answer.put("username", user.username);
			if (!registered(user)) {
				answer.put("attach", "0");
				return answer;
			}
			answer.put("customerno", user.customerno);
			// the stored-value account's number: the older screens name the account by the customer number
			answer.put("accountno", user.customerno);
			answer.put("nickname", user.nickname);
			answer.put("ifcert", user.ifcert);
			answer.put("mailbox", user.mailbox);
			answer.put("picurl", user.picurl);
			return answer;
		});
		backend.txns.put("Appversion", request -> {
			Map<String, Object> answer = new HashMap<>();
			answer.put("curversion", backend.curversion);
			answer.put("downurl", backend.downurl);
			answer.put("validflag", backend.validflag);
			return answer;
		});
	}

	/** A user is registered once it has a nickname; one without is only known by its number. */
	private static boolean registered(User user) {
		return user != null && user.nickname != null;
	}
}
