package com.bm.nfccitycard.standin;

import com.bm.nfccitycard.standin.Backend.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend stand-in's merchant txncode, PersonBizMchntQueryNearby: the merchants near the point
 * the app sends (bd09ll longitude and latitude), nearest first, each with its distance from that
 * point in metres, a page at a time (pageseq from 0, pagerecnum a page). orderby 1 keeps those
 * within orderparam metres, orderby 2 those offering each business that orderparam names (with
 * "|trade" after it, that trade only), 3 all; distance, when sent, is the search radius
 * (unless orderby 1 gives one); merchntname keeps the names that contain it.
 */
public class MerchantTxns {

	/** The businesses a merchant may offer, in the order of its biztype flags. */
	static final String[] BUSINESSES = {"充值", "消费", "售卡", "挂失"};

	/** A merchant: the fields the app reads, and its trade (小吃, 美食, 酒店, ...). */
	public static class Merchant {
		public String mchntid, mchntname, mchntpicurl, address, mobile, introduce, longitude, latitude, trade;
		/** One flag per business of {@link #BUSINESSES}, "1" = offered. */
		public String biztype;

		public Merchant(String mchntname, double longitude, double latitude, String biztype, String trade) {
			this.mchntname = mchntname;
			this.longitude = String.valueOf(longitude);
			this.latitude = String.valueOf(latitude);
			this.biztype = biztype;
			this.trade = trade;
		}
	}

	private final Backend backend;
	private final List<Merchant> merchants = new ArrayList<>();

	MerchantTxns(Backend backend) {
		this.backend = backend;
		backend.txns.put("PersonBizMchntQueryNearby", this::nearby);
	}

	/** Lists a merchant; its picture, when given, is served under files/ and named in mchntpicurl. */
	public synchronized Merchant add(Merchant merchant, byte[] picture) {
		merchant.mchntid = String.format(Locale.ROOT, "1000000200%05d", merchants.size() + 1);
		if (picture != null) {
			backend.files.put("mchnt" + merchant.mchntid + ".png", picture);
			merchant.mchntpicurl = backend.url() + "files/mchnt" + merchant.mchntid + ".png";
		}
		merchants.add(merchant);
		return merchant;
	}

	private synchronized Map<String, Object> nearby(Map<String, String> request) throws Refusal {
		double longitude, latitude;
		int page, size;
		try {
			longitude = Double.parseDouble(request.get("longitude"));
			latitude = Double.parseDouble(request.get("latitude"));
			page = Integer.parseInt(request.get("pageseq"));
			size = Integer.parseInt(request.get("pagerecnum"));
		} catch (RuntimeException e) {
			throw new Refusal("000031", "查询条件有误");
		}
		String orderby = request.get("orderby"), param = request.get("orderparam"), name = request.get("merchntname");
		String radius = "1".equals(orderby) && param != null ? param : request.get("distance");
		List<Map<String, Object>> found = new ArrayList<>();
		for (Merchant merchant : merchants) {
			long distance = Math.round(distance(longitude, latitude,
					Double.parseDouble(merchant.longitude), Double.parseDouble(merchant.latitude)));
			if ((radius == null || distance <= Double.parseDouble(radius))
					&& (name == null || merchant.mchntname.contains(name))
					&& (!"2".equals(orderby) || param == null || offers(merchant, param))) {
				Map<String, Object> row = new HashMap<>();
				row.put("mchntid", merchant.mchntid);
				row.put("mchntname", merchant.mchntname);
				row.put("mchntpicurl", merchant.mchntpicurl);
				row.put("address", merchant.address);
				row.put("mobile", merchant.mobile);
				row.put("introduce", merchant.introduce);
				row.put("longitude", merchant.longitude);
				row.put("latitude", merchant.latitude);
				row.put("biztype", merchant.biztype);
				row.put("distance", String.valueOf(distance));
				found.add(row);
			}
		}
		found.sort(Comparator.comparingLong(row -> Long.parseLong((String) row.get("distance"))));
		Map<String, Object> answer = new HashMap<>();
		answer.put("mchntlist", found.subList(Math.min(page * size, found.size()), Math.min((page + 1) * size, found.size())));
		answer.put("rectotal", String.valueOf(found.size()));
		answer.put("pagetotal", String.valueOf((found.size() + size - 1) / size));
		return answer;
	}

	/** Whether the merchant offers each business that the text names, and the trade after its "|". */
	private static boolean offers(Merchant merchant, String param) {
		String[] parts = param.split("\\|");
		for (int i = 0; i < BUSINESSES.length; i++) {
			if (parts[0].contains(BUSINESSES[i]) && (merchant.biztype.length() <= i || merchant.biztype.charAt(i) != '1')) {
				return false;
			}
		}
		return parts.length < 2 || parts[1].equals(merchant.trade);
	}

	/** The distance between two points in metres (great circle). */
	private static double distance(double longitude1, double latitude1, double longitude2, double latitude2) {
		double dLat = Math.toRadians(latitude2 - latitude1), dLon = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
				* Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
