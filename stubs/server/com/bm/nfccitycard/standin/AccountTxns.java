package com.bm.nfccitycard.standin;

import com.bm.nfccitycard.standin.Backend.Refusal;
import com.bm.nfccitycard.standin.Backend.User;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend stand-in's stored-value account txncodes: balance (AccBalanceQuery), transactions
 * (AccTransDetailQuery), the bank's withholding authorisation (payAuthQuery), orders (OrderReqNew)
 * and their charge to the account (AccountCharge) and coupons (PersonBizCouponQuery); the bound
 * cards are {@link MyCardTxns}'. Amounts are in fen. A user's account opens with the ID number
 * of a real-name registration. The bank's pages are outside: {@link #authorise} is the bank's
 * notice that the customer has granted (or cancelled) the authorisation.
 */
public class AccountTxns {

	/** A stored-value account, with what hangs on it. */
	public static class Account {
		public long balance;
		public String state = "正常";
		/** Transactions, newest first: txndate, txntime, txmamt (fen), transtypedesc. */
		public final List<Map<String, Object>> deals = new ArrayList<>();
		/** The bank's withholding authorisation: its id, and whether the bank has granted it. */
		public String authid;
		public boolean authorised;
		/** Coupons (bean.MyCouponBean's fields). */
		public final List<Map<String, Object>> coupons = new ArrayList<>();

		/** Books a transaction: adds fen (negative to debit) and records it. */
		public void book(String desc, long fen) {
			balance += fen;
			String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
			Map<String, Object> deal = new HashMap<>();
			deal.put("txndate", now.substring(0, 8));
			deal.put("txntime", now.substring(8));
			deal.put("txmamt", String.valueOf(fen));
			deal.put("transtypedesc", desc);
			deals.add(0, deal);
		}
	}

	/** An order: ordtype "11" account top-up, "00" card top-up; ordstate "0" unpaid, "1" paid, "5" done. */
	public static class Order {
		public String ordid, customerno, ordtype, ordstate, payinst, cardno, txndate, txntime;
		public long txmamt;
	}

	/** The institution code for payment from the stored-value account; any other pays by the bank. */
	public static final String PAY_BY_ACCOUNT = "30000004";

	/** The amounts an order may have, in fen. */
	public long minAmount = 1, maxAmount = 500000, amountStep = 1;
	/** By customer number. */
	public final Map<String, Account> accounts = new HashMap<>();
	/** By order id. */
	public final Map<String, Order> orders = new HashMap<>();
	private final Backend backend;

	AccountTxns(Backend backend) {
		this.backend = backend;
		backend.txns.put("AccBalanceQuery", request -> {
			Account account = request.get("cardno") != null && request.get("customerno") == null
					? cardHolder(request.get("cardno")) : account(request.get("customerno"));
			Map<String, Object> answer = new HashMap<>();
			answer.put("accbalance", String.valueOf(account.balance));
			answer.put("accstatedesc", account.state);
			return answer;
		});
		backend.txns.put("AccTransDetailQuery", request -> {
			Map<String, Object> answer = new HashMap<>();
			answer.put("transdetaillist", account(request.get("customerno")).deals);
			return answer;
		});
		backend.txns.put("payAuthQuery", request -> {
			Account account = account(request.get("customerno"));
			if (account.authid == null) {
				account.authid = "A" + request.get("customerno");
			}
			Map<String, Object> answer = new HashMap<>();
			answer.put("authstatus", account.authorised ? "0" : "1");
			answer.put("authid", account.authid);
			return answer;
		});
		backend.txns.put("OrderReqNew", this::order);
		// Loads a paid account top-up into the account.
		backend.txns.put("AccountCharge", request -> {
			String customerno = customerNo(request);
			Account account = account(customerno);
			Order order = orders.get(request.get("ordid"));
			if (order == null || !order.customerno.equals(customerno) || !"11".equals(order.ordtype)) {
				throw new Refusal("000063", "订单不存在");
			} else if (!"1".equals(order.ordstate) || !String.valueOf(order.txmamt).equals(request.get("txmamt"))) {
				throw new Refusal("000064", "订单状态或金额不符");
			}
			account.book("账户充值", order.txmamt);
			order.ordstate = "5";
			return new HashMap<>();
		});
		backend.txns.put("PersonBizCouponQuery", request -> {
			User user = backend.user(request.get("voucherno"));
			if (user == null) {
				throw new Refusal("000014", "用户不存在");
			}
			boolean usable = "0".equals(request.get("validflag"));
			List<Map<String, Object>> matching = new ArrayList<>();
			for (Map<String, Object> coupon : account(user.customerno).coupons) {
				int status = ((Number) coupon.get("couponstatus")).intValue();
				if (usable == (status == 0 || status == 1)) {
					matching.add(coupon);
				}
			}
			int size = Integer.parseInt(request.get("pagerecnum"));
			int from = Math.min(matching.size(), (Integer.parseInt(request.get("pageseq")) - 1) * size);
			Map<String, Object> answer = new HashMap<>();
			answer.put("couponlist", matching.subList(from, Math.min(matching.size(), from + size)));
			return answer;
		});
	}

	/** The bank's notice: the customer with this authorisation id has granted (true) or cancelled it. */
	public synchronized void authorise(String authid, boolean granted) {
		for (Account account : accounts.values()) {
			if (authid.equals(account.authid)) {
				account.authorised = granted;
			}
		}
	}

	/** The customer's account; it opens with the real-name registration. */
	public Account account(String customerno) throws Refusal {
		User user = backend.customer(customerno);
		if (user.idno == null || user.idno.isEmpty()) {
			throw new Refusal("000060", "账户未开通，请先实名认证");
		}
		Account account = accounts.get(customerno);
		if (account == null) {
			account = new Account();
			accounts.put(customerno, account);
		}
		return account;
	}

	/** The account of the user who has bound the card (the number with or without its "0000"). */
	private Account cardHolder(String cardno) throws Refusal {
		String customerno = backend.myCards.holder(cardno.replaceFirst("^0000", ""));
		if (customerno == null) {
			throw new Refusal("000061", "卡片未绑定");
		}
		return account(customerno);
	}

	/** The older screens name the customer accountno. */
	private static String customerNo(Map<String, String> request) {
		return request.get("customerno") != null ? request.get("customerno") : request.get("accountno");
	}

	/**
	 * Places an order and takes its payment: from the account (payinst {@link #PAY_BY_ACCOUNT}) or
	 * by the bank's withholding, which needs the customer's authorisation. With a payinst the
	 * trade password (attach's accoutpassword) must be right; the older screens send neither.
	 */
	private Map<String, Object> order(Map<String, String> request) throws Refusal {
		String customerno = customerNo(request);
		User user = backend.customer(customerno);
		Account account = account(customerno);
		long fen;
		try {
			fen = Long.parseLong(request.get("txmamt"));
		} catch (NumberFormatException e) {
			throw new Refusal("000065", "订单金额错误");
		}
		String code = fen % amountStep != 0 ? "000138" : fen < minAmount ? "000139" : fen > maxAmount ? "000140" : null;
		if (code != null) {
			// attach1: the limit that the amount breaks
			Refusal refusal = new Refusal(code, "订单金额不符合限额");
			refusal.fields.put("attach1", String.valueOf("000138".equals(code) ? amountStep : "000139".equals(code) ? minAmount : maxAmount));
			throw refusal;
		}
		String payinst = request.get("payinst");
		if (payinst != null) {
			Map<?, ?> attach = request.get("attach") == null ? null : new Gson().fromJson(request.get("attach"), Map.class);
			Object password = attach == null ? null : attach.get("accoutpassword");
			if (password == null || user.payPassword == null
					|| !user.payPassword.equals(Backend.decrypt(user.mobileno, password.toString()))) {
				throw new Refusal("000017", "交易密码错误");
			}
		}
		if (PAY_BY_ACCOUNT.equals(payinst)) {
			if (account.balance < fen) {
				throw new Refusal("000062", "账户余额不足");
			}
			account.book("账户支付", -fen);
		} else if (!account.authorised) {
			throw new Refusal("000066", "未授权委托支付");
		}
		Order order = new Order();
		order.ordid = String.format(Locale.ROOT, "%016d", orders.size() + 1);
		order.customerno = customerno;
		order.ordtype = "09".equals(request.get("transsubtype")) || "11".equals(request.get("transtype")) ? "11" : "00";
		order.ordstate = "1";
		order.payinst = payinst;
		order.cardno = request.get("cardno");
		order.txmamt = fen;
		String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
		order.txndate = now.substring(0, 8);
		order.txntime = now.substring(8);
		orders.put(order.ordid, order);
		Map<String, Object> answer = new HashMap<>();
		answer.put("ordid", order.ordid);
		answer.put("txmamt", String.valueOf(fen));
		return answer;
	}
}
