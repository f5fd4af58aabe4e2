package com.bm.nfccitycard.standin;

import com.bm.nfccitycard.standin.Backend.Refusal;
import com.bm.nfccitycard.standin.Backend.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in's personal-centre txncodes: the phone change, the trade password reset,
 * the user's messages, feedback and the safety device.
 */
public class ProfileTxns {
	/** The messages sent to each mobile number, newest last ({@link #sendMessage}). */
	public final Map<String, List<Map<String, Object>>> messages = new HashMap<>();
	/** The feedback received, as "mobileno: suggestion". */
	public final List<String> suggestions = new ArrayList<>();
	/** The mobile numbers registered as safety devices. */
	public final List<String> safetyDevices = new ArrayList<>();

	ProfileTxns(final Backend backend) {
		// A code for a new number (attach "checkphone") is sent only when no user has that number.
		final Backend.Txn sms = backend.txns.get("GetSmsMessage");
		backend.txns.put("GetSmsMessage", request -> {
			if ("checkphone".equals(request.get("attach")) && backend.user(request.get("mobileno")) != null) {
				throw new Refusal("000013", "该手机号已注册");
			}
			return sms.handle(request);
		});
		backend.txns.put("PhoneNumChange", request -> {
			User user = backend.customer(request.get("customerno"));
			String oldnumber = request.get("oldnumber"), newnumber = request.get("newnumber");
			if (!user.mobileno.equals(oldnumber)) {
				throw new Refusal("000012", "原手机号错误");
			}
			backend.checkSms(oldnumber, "PhoneNumChange", request.get("messagecheck"));
			backend.checkSms(newnumber, "PhoneNumChange", request.get("messagenewcheck"));
			user.mobileno = newnumber;
			return new HashMap<>();
		});
		backend.txns.put("ModifyAccPassword", request -> {
			String mobileno = request.get("mobileno");
			backend.checkSms(mobileno, "ModifyAccPassword", request.get("messagecheck"));
			User user = backend.customer(request.get("customerno"));
			if (user.idno == null || !user.idno.equalsIgnoreCase(request.get("idno"))) {
				throw new Refusal("000017", "身份证号与实名信息不符");
			}
			user.payPassword = Backend.decrypt(mobileno, request.get("accoutpassword"));
			return new HashMap<>();
		});
		// One page (pageseq from 0) of pagerecnum messages, newest first.
		backend.txns.put("MyMessageQuery", request -> {
			List<Map<String, Object>> all = new ArrayList<>(messages(request.get("voucherno")));
			java.util.Collections.reverse(all);
			int size = Integer.parseInt(request.get("pagerecnum")), from = Integer.parseInt(request.get("pageseq")) * size;
			Map<String, Object> answer = new HashMap<>();
			answer.put("messagelist", all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
			answer.put("pagetotal", (all.size() + size - 1) / size);
			answer.put("rectotal", String.valueOf(all.size()));
			return answer;
		});
		backend.txns.put("PersonBizUserSuggestion", request -> {
			if (request.get("suggestion") == null || request.get("suggestion").trim().isEmpty()) {
				throw new Refusal("000018", "反馈内容不能为空");
			}
			synchronized (suggestions) {
				suggestions.add(request.get("mobileno") + ": " + request.get("suggestion"));
			}
			return new HashMap<>();
		});
		backend.txns.put("PersonBizApplySecurityEquipment", request -> {
			String mobileno = request.get("mobileno");
			backend.checkSms(mobileno, "PersonBizApplySecurityEquipment", request.get("messagecheck"));
			if (backend.user(mobileno) == null) {
				throw new Refusal("000014", "用户不存在");
			}
			synchronized (safetyDevices) {
				safetyDevices.add(mobileno);
			}
			return new HashMap<>();
		});
	}

	/** Sends the user at the number a message, dated now. */
	public synchronized void sendMessage(String mobileno, String title, String content) {
		List<Map<String, Object>> list = messages(mobileno);
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("id", list.size() + 1);
		message.put("meassgetitle", title);
		message.put("meassgecontent", content);
		message.put("meassgedate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
		message.put("meassgetime", new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()));
		list.add(message);
	}

	private synchronized List<Map<String, Object>> messages(String mobileno) {
		return messages.computeIfAbsent(String.valueOf(mobileno), number -> new ArrayList<>());
	}
}
