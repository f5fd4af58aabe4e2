package com.bm.nfccitycard.standin;

import com.bm.nfccitycard.standin.Backend.Refusal;
import com.bm.nfccitycard.standin.Backend.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend stand-in's "my cards" txncodes: CardBind (optype 3 lists the user's bound cards, 0
 * binds a card by its face number, 1 unbinds it), CardLosser (reports a bound card lost) and
 * CardTransDetailQuery (a bound card's transactions, newest first). The cards are those the issuer
 * has issued ({@link #issue}); a card is bound to one user at a time. Binding, unbinding and a loss
 * report each need the SMS code sent to the user's number for CardBind_0, CardBind_1 or CardLosser.
 * A card's transactions are recorded as the backend learns of them ({@link #record}).
 */
public class MyCardTxns {

	/** Card status: in use; reported lost; reported lost, the holder's ID photo under review. */
	public static final int IN_USE = 0, LOST = 11, ID_UNDER_REVIEW = 12;

	/** An issued card: the fields that the app reads, the user it is bound to and its transactions. */
	public static class Card {
		public String cardfaceno, cardno, cardtype, cardtypedesc, cardphoto;
		public int cardstatus;
		/** The holder's ID-card photo sent with a loss report. */
		public transient String iccardurl;
		/** The user it is bound to, or null. */
		public transient String customerno;
		transient final List<Map<String, String>> trades = new ArrayList<>();
	}

	private final Backend backend;
	private final Map<String, Card> cards = new LinkedHashMap<>();

	MyCardTxns(Backend backend) {
		this.backend = backend;
		backend.txns.put("CardBind", this::cardBind);
		backend.txns.put("CardLosser", this::cardLosser);
		backend.txns.put("CardTransDetailQuery", this::transactions);
	}

	/** Issues a card: face number, in-card number, type code and its description. */
	public synchronized Card issue(String cardfaceno, String cardno, String cardtype, String cardtypedesc) {
		Card card = new Card();
		card.cardfaceno = cardfaceno;
		card.cardno = cardno;
		card.cardtype = cardtype;
		card.cardtypedesc = cardtypedesc;
		cards.put(cardfaceno, card);
		return card;
	}

	/** Records a transaction of the card with this in-card number (amount in fen), dated now. */
	public synchronized void record(String cardno, String transtypedesc, int amount) {
		for (Card card : cards.values()) {
			if (card.cardno.equals(cardno)) {
				String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
				Map<String, String> trade = new HashMap<>();
				trade.put("txndate", now.substring(0, 8));
				trade.put("txntime", now.substring(8));
				trade.put("txmamt", String.valueOf(amount));
				trade.put("transtypedesc", transtypedesc);
				card.trades.add(0, trade);
			}
		}
	}

	/** The customer number of the user holding the card with this in-card number, or null. */
	public synchronized String holder(String cardno) {
		for (Card card : cards.values()) {
			if (card.cardno.equals(cardno)) {
				return card.customerno;
			}
		}
		return null;
	}

	/** The older screens list the cards by the user's mobile number alone. */
	private synchronized Map<String, Object> cardBind(Map<String, String> request) throws Refusal {
		User user = request.get("customerno") != null ? backend.customer(request.get("customerno")) : backend.user(request.get("voucherno"));
		if (user == null) {
			throw new Refusal("000014", "用户不存在");
		}
		Map<String, Object> answer = new HashMap<>();
		String optype = String.valueOf(request.get("optype"));
		if (optype.equals("3")) {
			List<Card> bound = new ArrayList<>();
			for (Card card : cards.values()) {
				if (user.customerno.equals(card.customerno)) {
					bound.add(card);
				}
			}
			answer.put("cardlist", bound);
		} else if (optype.equals("0")) {
			backend.checkSms(user.mobileno, "CardBind_0", request.get("messagecheck"));
			Card card = cards.get(request.get("cardfaceno"));
			if (card == null) {
				throw new Refusal("000051", "卡片不存在");
			} else if (request.get("cardno") != null && !request.get("cardno").isEmpty() && !request.get("cardno").equals(card.cardno)) {
				throw new Refusal("000052", "卡面号与卡内号不符");
			} else if (card.customerno != null) {
				throw new Refusal("000053", "该卡已被绑定");
			}
			card.customerno = user.customerno;
			card.cardphoto = request.get("attach");
			card.cardstatus = IN_USE;
		} else if (optype.equals("1")) {
			backend.checkSms(user.mobileno, "CardBind_1", request.get("messagecheck"));
			bound(user, request).customerno = null;
		} else {
			throw new Refusal("000050", "操作类型错误");
		}
		return answer;
	}

	/** A loss report; a user without real name sends the photo of the ID card, which is then reviewed. */
	private synchronized Map<String, Object> cardLosser(Map<String, String> request) throws Refusal {
		User user = backend.customer(request.get("customerno"));
		backend.checkSms(user.mobileno, "CardLosser", request.get("messagecheck"));
		Card card = bound(user, request);
		boolean certified = "1".equals(user.ifcert);
		String iccardurl = request.get("iccardurl");
		if (card.cardstatus != IN_USE) {
			throw new Refusal("000055", "该卡已挂失");
		} else if (!certified && (iccardurl == null || iccardurl.isEmpty())) {
			throw new Refusal("000056", "请上传身份证照片");
		}
		card.iccardurl = iccardurl;
		card.cardstatus = certified ? LOST : ID_UNDER_REVIEW;
		return new HashMap<>();
	}

	private synchronized Map<String, Object> transactions(Map<String, String> request) throws Refusal {
		Map<String, Object> answer = new HashMap<>();
		answer.put("transdetaillist", new ArrayList<>(bound(backend.customer(request.get("customerno")), request).trades));
		return answer;
	}

	/** The card of the request's cardfaceno, bound to the user, else a refusal. */
	private Card bound(User user, Map<String, String> request) throws Refusal {
		Card card = cards.get(request.get("cardfaceno"));
		if (card == null || !user.customerno.equals(card.customerno)) {
			throw new Refusal("000054", "未绑定该卡");
		}
		return card;
	}
}
