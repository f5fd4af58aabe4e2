package com.bm.nfccitycard.standin;

import com.bm.nfccitycard.standin.AccountTxns.Order;
import com.bm.nfccitycard.standin.Backend.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in's order txncodes over {@link AccountTxns}' orders: a customer's orders page
 * by page (OrderQuery, both versions' screens) and the refund of a paid order to the account
 * (OrderRefundReq). Amounts are in fen; ordstate "9" is a refunded order.
 */
class OrderTxns {

	static void register(final Backend backend) {
		// One page (pageseq counts from 0) of the customer's orders, newest first, or the one ordid.
		backend.txns.put("OrderQuery", request -> {
			String customerno = request.get("customerno") != null ? request.get("customerno") : request.get("accountno");
			backend.customer(customerno);
			List<Map<String, Object>> rows = new ArrayList<>();
			List<Order> orders = new ArrayList<>(backend.accounts.orders.values());
			orders.sort((a, b) -> b.ordid.compareTo(a.ordid));
			for (Order order : orders) {
				if (order.customerno.equals(customerno)
						&& (request.get("ordid") == null || request.get("ordid").equals(order.ordid))
						&& (request.get("ordstate") == null || request.get("ordstate").equals(order.ordstate))) {
					rows.add(row(order));
				}
			}
			int size = Integer.parseInt(request.get("pagerecnum"));
			int from = Math.min(rows.size(), Integer.parseInt(request.get("pageseq")) * size);
			Map<String, Object> answer = new HashMap<>();
			answer.put("ordlist", rows.subList(from, Math.min(rows.size(), from + size)));
			answer.put("pagetotal", (rows.size() + size - 1) / size);
			return answer;
		});
		// Gives a paid order's whole amount back to the customer's account.
		backend.txns.put("OrderRefundReq", request -> {
			String customerno = request.get("customerno");
			AccountTxns.Account account = backend.accounts.account(customerno);
			Order order = backend.accounts.orders.get(request.get("ordid"));
			if (order == null || !order.customerno.equals(customerno)) {
				throw new Refusal("000053", "订单不存在");
			}
			String fen = String.valueOf(order.txmamt);
			if (!"1".equals(order.ordstate) || !fen.equals(request.get("txmamt")) || !fen.equals(request.get("refundamt"))) {
				throw new Refusal("000054", "订单状态或金额不符");
			}
			account.book("订单退款", order.txmamt);
			order.ordstate = "9";
			return new HashMap<>();
		});
	}

	/** An order as both versions' lists read it (the older one names the date and time ordtxn...). */
	private static Map<String, Object> row(Order order) {
		Map<String, Object> row = new HashMap<>();
		row.put("ordid", order.ordid);
		row.put("ordtype", order.ordtype);
		row.put("ordstate", order.ordstate);
		row.put("cardno", order.cardno);
		row.put("payordid", order.payinst);
		row.put("txnamt", String.valueOf(order.txmamt));
		row.put("txndate", order.txndate);
		row.put("txntime", order.txntime);
		row.put("ordtxndate", order.txndate);
		row.put("ordtxntime", order.txntime);
		return row;
	}
}
