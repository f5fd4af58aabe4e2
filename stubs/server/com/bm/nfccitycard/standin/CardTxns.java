package com.bm.nfccitycard.standin;

import com.bm.nfccitycard.standin.Backend.Refusal;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend stand-in's card txncodes, signed by the app: the three rounds of a top-up
 * written to the card (ChargeNew; unsigned from the native screens, which settle a lost answer
 * through CardManage), and the card-audit dialogue (cardModifyRqst, cardRecordModify,
 * cardModifyResp, Card0005ModifyNotify) that rewrites a card after the holder's record. The card
 * commands carry MACs under the issuer's key that SimulatedCard shares.
 */
public class CardTxns {

	/** A card holder's record at the issuer, by card number: what the audit writes to the card. */
	public static class Holder {
		public String cardtype, validTo, username, idno;
		/** The entitlement has ended: the audit blocks the card. */
		public boolean revoked;
	}

	/** The card types that carry no deposit (elderly, preferential, senior): an upgrade to one also clears file 0005's deposit. */
	private static final List<String> FREE_TYPES = Arrays.asList("0200", "0300", "0700");
	private static final String TERMINAL = "000000000001";

	/** A top-up under way, by order id: the round expected next, and the card's answers so far. */
	private static class Load {
		int step, amount;
		byte[] head;
		String dateTime;
		boolean done;
	}

	/** An audit under way, by txnuniquekey. */
	private static class Audit {
		String cardno, oprtype;
		Holder holder;
	}

	static void register(final Backend backend) {
		final Map<String, Load> loads = new HashMap<>();
		final Map<String, Audit> audits = new HashMap<>();
		backend.txns.put("ChargeNew", request -> {
			String ordid = request.get("ordid");
			// The Weex screen signs its rounds; the native screens send theirs unsigned, for a card order paid here.
			AccountTxns.Order order = backend.accounts.orders.get(ordid);
			if (request.get("signcode") != null || order == null) {
				backend.checkSign(request);
				order = null;
			} else if (!"00".equals(order.ordtype) || !"1".equals(order.ordstate) || !order.cardno.equals(request.get("cardno"))
					|| !String.valueOf(order.txmamt).equals(request.get("txmamt"))) {
				throw new Refusal("000040", "充值订单信息错误");
			}
			int seq = Integer.parseInt(request.get("reqseq"));
			Load load = loads.get(ordid);
			if (seq == 0 && (load == null || !load.done)) {
				load = new Load();
				load.amount = Integer.parseInt(request.get("txmamt"));
				if (load.amount <= 0 || request.get("cardno") == null) {
					throw new Refusal("000040", "充值订单信息错误");
				}
				loads.put(ordid, load);
			} else if (load == null || load.done) {
				throw new Refusal("000041", load == null ? "充值订单不存在" : "订单已充值");
			} else if (load.step != seq) {
				throw new Refusal("000041", "充值流水错误");
			}
			String[] answers = seq == 0 ? new String[0] : String.valueOf(request.get("lstapdulist")).split(",");
			String last = answers.length == 0 ? "" : answers[answers.length - 1];
			byte[] amount = ByteBuffer.allocate(4).putInt(load.amount).array();
			Map<String, Object> answer = new HashMap<>();
			if (seq == 0) {
				answer.put("apdulist", "00A40000023F01,805000020B01" + SimulatedCard.text(amount) + TERMINAL + "10");
			} else if (seq == 1) {
				if (!last.endsWith("9000") || last.length() != 36) {
					throw new Refusal("000042", "卡片圈存初始化失败");
				}
				byte[] init = SimulatedCard.hex(last.substring(0, 32));
				load.head = Arrays.copyOf(init, 12);
				byte[] terminal = SimulatedCard.hex(TERMINAL);
				if (!Arrays.equals(SimulatedCard.mac(load.head, ByteBuffer.allocate(10).put(amount).put(terminal).array()), Arrays.copyOfRange(init, 12, 16))) {
					throw new Refusal("000043", "MAC1校验失败");
				}
				load.dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
				byte[] mac2 = SimulatedCard.mac(ByteBuffer.allocate(16).put(load.head).put(amount).array(), SimulatedCard.hex(load.dateTime));
				answer.put("apdulist", "805200000B" + load.dateTime + SimulatedCard.text(mac2) + "04");
			} else {
				int balance = ByteBuffer.wrap(load.head).getInt() + load.amount;
				byte[] tac = SimulatedCard.mac(ByteBuffer.allocate(4).putInt(balance).array(), amount, SimulatedCard.hex(load.dateTime));
				if (!last.equals(SimulatedCard.text(tac) + "9000")) {
					if (order != null) {
						// The card's answer is lost: whether it was credited is settled by CardManage.
						throw new Refusal("000151", "充值异常");
					}
					loads.remove(ordid);
					throw new Refusal("000044", "写卡失败");
				}
				loaded(backend, load, order, request.get("cardno"), answer);
			}
			load.step++;
			answer.put("apdunum", answer.containsKey("apdulist") ? answer.get("apdulist").toString().split(",").length : 0);
			return answer;
		});
		// After a lost answer (000151) the native screens read the card's balance: was it credited?
		backend.txns.put("CardManage", request -> {
			Load load = loads.get(request.get("ordid"));
			AccountTxns.Order order = backend.accounts.orders.get(request.get("ordid"));
			if (load == null || order == null || !order.cardno.equals(request.get("cardno"))) {
				throw new Refusal("000041", "充值订单不存在");
			}
			Map<String, Object> answer = new HashMap<>();
			if ("0".equals(request.get("reqseq"))) {
				answer.put("apdulist", "00A40000023F01,805C000204");
				answer.put("apdunum", 2);
				return answer;
			}
			String last = String.valueOf(request.get("lstapdulist")).replaceFirst(".*,", "");
			if (!load.done && load.head != null
					&& last.equals(String.format("%08X9000", ByteBuffer.wrap(load.head).getInt() + load.amount))) {
				loaded(backend, load, order, order.cardno, answer);
			}
			answer.put("chargeresult", load.done ? "0" : "1");
			return answer;
		});
		backend.txns.put("cardModifyRqst", request -> {
			backend.checkSign(request);
			Holder holder = backend.holders.get(request.get("cardno"));
			if (holder == null) {
				throw new Refusal("000031", "无卡片审验信息");
			}
			Audit audit = new Audit();
			audit.cardno = request.get("cardno");
			audit.holder = holder;
			if (holder.revoked) {
				audit.oprtype = "03";
			} else if (!holder.cardtype.equals(request.get("cardtype")) || !holder.validTo.equals(request.get("cardvaldate"))) {
				audit.oprtype = FREE_TYPES.contains(holder.cardtype) && !FREE_TYPES.contains(request.get("cardtype")) ? "02" : "01";
			} else {
				audit.oprtype = "04";
			}
			String key = "A" + (audits.size() + 1);
			audits.put(key, audit);
			Map<String, Object> answer = new HashMap<>();
			answer.put("txnuniquekey", key);
			answer.put("cardoprtype", audit.oprtype);
			answer.put("cardtype", holder.cardtype);
			answer.put("cardvaldate", holder.validTo);
			answer.put("username", gbk(holder.username, 20));
			answer.put("idno", gbk(holder.idno, 32));
			if (audit.oprtype.equals("01") || audit.oprtype.equals("02")) {
				answer.put("apdu", signed(request, "04D695180A" + holder.validTo + holder.cardtype));
			}
			return answer;
		});
		backend.txns.put("cardRecordModify", request -> {
			backend.checkSign(request);
			Audit audit = audit(audits, request);
			String apdu = audit.oprtype.equals("03") ? "841E000004"
					: "04D696003B" + audit.holder.cardtype + gbk(audit.holder.username, 20) + gbk(audit.holder.idno, 32) + "00";
			if (!apdu.equalsIgnoreCase(request.get("apdu"))) {
				throw new Refusal("000033", "审验指令不符");
			}
			Map<String, Object> answer = new HashMap<>();
			answer.put("apdu", apdu);
			answer.put("mac", signed(request, apdu).substring(apdu.length()));
			return answer;
		});
		backend.txns.put("cardModifyResp", request -> {
			backend.checkSign(request);
			Audit audit = audit(audits, request);
			Map<String, Object> answer = new HashMap<>();
			if (audit.oprtype.equals("02") && "1".equals(request.get("cardoprrest"))) {
				answer.put("apdu", signed(request, "04D685070500"));
			}
			return answer;
		});
		backend.txns.put("Card0005ModifyNotify", request -> {
			backend.checkSign(request);
			audit(audits, request);
			return new HashMap<>();
		});
	}

	/** The card holds the top-up: the order is done and the card's transaction recorded. */
	private static void loaded(Backend backend, Load load, AccountTxns.Order order, String cardno, Map<String, Object> answer) {
		load.done = true;
		if (order != null) {
			order.ordstate = "5";
		}
		// The older screens read the number with a leading "0000".
		backend.myCards.record(cardno.replaceFirst("^0000", ""), "充值", load.amount);
		answer.put("txndate", load.dateTime.substring(0, 8));
		answer.put("txntime", load.dateTime.substring(8));
	}

	private static Audit audit(Map<String, Audit> audits, Map<String, String> request) throws Refusal {
		Audit audit = audits.get(request.get("txnuniquekey"));
		if (audit == null || !audit.cardno.equals(request.get("cardno"))) {
			throw new Refusal("000032", "审验流水不存在");
		}
		return audit;
	}

	/** The command with its MAC over the card's random (the request's cardrandom) appended. */
	private static String signed(Map<String, String> request, String apdu) throws Refusal {
		String random = request.get("cardrandom");
		if (random == null || !random.matches("[0-9A-Fa-f]{8}")) {
			throw new Refusal("000034", "卡片随机数错误");
		}
		return apdu + SimulatedCard.text(SimulatedCard.mac(SimulatedCard.hex(random), SimulatedCard.hex(apdu)));
	}

	/** The text in GBK, as hex, padded with zero bytes to the length. */
	private static String gbk(String text, int length) {
		return SimulatedCard.text(Arrays.copyOf(text.getBytes(Charset.forName("GBK")), length));
	}
}
