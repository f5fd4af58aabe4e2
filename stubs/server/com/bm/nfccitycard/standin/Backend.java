package com.bm.nfccitycard.standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's own backend (the "txncode" protocol), in memory, for StartApp and tests.
 * A request is a form POST whose field {@code data} is {"txninfo": "<request JSON>"} (with
 * "signcode", its signature, from the card screens: {@link #checkSign}); the reply is
 * {"txninfo": "<answer JSON>"} (bean.BaseData), the answer holding txncode, responsecode
 * ("000000" on success) and responsedesc besides its own fields. Each txncode has a {@link Txn}
 * in {@link #txns}: the user txncodes are in {@link UserTxns}, the others in the other *Txns
 * classes. It also takes picture uploads (POST /upload) and serves them (GET /files/...), and
 * stands in for WeChat sign-in's code-for-token exchange (GET /sns/oauth2/access_token).
 */
public class Backend {

	/** Answers one txncode: returns the answer's own fields, or throws a {@link Refusal}. */
	public interface Txn {
		Map<String, Object> handle(Map<String, String> request) throws Refusal;
	}

	/** A refused request: its responsecode and responsedesc, and any fields that go with them. */
	public static class Refusal extends Exception {
		public final String code;
		public final Map<String, Object> fields = new HashMap<>();

		public Refusal(String code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	/** A user account. Passwords are kept as the user typed them. */
	public static class User {
		public String customerno, mobileno, nickname, username, idno, mailbox, picurl;
		public String password, payPassword, openId, unionid;
		public String ifcert = "0";
	}

	public final Map<String, Txn> txns = new ConcurrentHashMap<>();
	public final List<User> users = new ArrayList<>();
	/** The merchants, PersonBizMchntQueryNearby ({@link MerchantTxns}). */
	public final MerchantTxns merchants;
	/** The stored-value accounts, orders, bank authorisations and coupons ({@link AccountTxns}). */
	public final AccountTxns accounts;
	/** The issued cards, the users' bound cards and the cards' transactions ({@link MyCardTxns}). */
	public final MyCardTxns myCards;
	/** The users' messages, feedback and safety devices, the phone and trade password changes ({@link ProfileTxns}). */
	public final ProfileTxns profile;
	/** The SMS codes sent, by mobile number and smstype. */
	private final Map<String, String> smsCodes = new HashMap<>();
	/** The files it serves under /files/, by name. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private HttpServer server;
	private int serial;

	/** The version the backend publishes (Appversion); null until {@link #publishVersion}. */
	public String curversion, downurl, validflag;

	/** The public half of the key that the app signs its card txncodes with (HebNetUtil); set by a test. */
	public RSAPublicKey appSignKey;
	/** The card holders' records at the issuer, by card number, that the card audit writes to the cards. */
	public final Map<String, CardTxns.Holder> holders = new ConcurrentHashMap<>();

	public Backend() {
		UserTxns.register(this);
		PasswordTxns.register(this);
		CardTxns.register(this);
		merchants = new MerchantTxns(this);
		accounts = new AccountTxns(this);
		myCards = new MyCardTxns(this);
		profile = new ProfileTxns(this);
		OrderTxns.register(this);
	}

	/** Starts on 127.0.0.1 at a free port. */
	public Backend start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serveTxn);
		server.createContext("/upload", this::serveUpload);
		server.createContext("/files/", this::serveFile);
		server.createContext("/sns/oauth2/access_token", this::serveWeixinToken);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Publishes a new app version, with a download of it. validflag "1" = the update is required. */
	public synchronized void publishVersion(String version, String flag) {
		curversion = version;
		validflag = flag;
		downurl = url() + "files/nfccitycard-" + version + ".apk";
		files.put("nfccitycard-" + version + ".apk", ("nfccitycard " + version).getBytes(StandardCharsets.UTF_8));
	}

	// ---- what the txns share

	/** Sends an SMS code to the number (writes it to the log, as the SMS gateway would send it). */
	public synchronized String sendSms(String mobileno, String smstype) {
		String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		smsCodes.put(mobileno + "/" + smstype, code);
		System.out.println("[backend] SMS to " + mobileno + ": " + code + " (" + smstype + ")");
		return code;
	}

	/** The last code sent to the number for smstype, or null. */
	public synchronized String smsCode(String mobileno, String smstype) {
		return smsCodes.get(mobileno + "/" + smstype);
	}

	public void checkSms(String mobileno, String smstype, String code) throws Refusal {
		if (code == null || !code.equals(smsCode(mobileno, smstype))) {
			throw new Refusal("000021", "短信验证码错误");
		}
	}

	/** The user with this mobile number or nickname, or null. */
	public synchronized User user(String loginname) {
		for (User user : users) {
			if (loginname != null && (loginname.equals(user.mobileno) || loginname.equals(user.nickname))) {
				return user;
			}
		}
		return null;
	}

	/** The user with this customer number, else a refusal. */
	public synchronized User customer(String customerno) throws Refusal {
		for (User user : users) {
			if (user.customerno.equals(customerno)) {
				return user;
			}
		}
		throw new Refusal("000014", "用户不存在");
	}

	public synchronized String nextCustomerNo() {
		return String.valueOf(10000001 + users.size());
	}

	/** Decrypts a password as util.EncryptionUtil encrypts it (AES under the MD5 of the login name). */
	public static String decrypt(String loginName, String hex) throws Refusal {
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(String.valueOf(loginName).getBytes(StandardCharsets.UTF_8));
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new Refusal("000011", "用户名或密码错误");
		}
	}

	/** Checks that the request's txninfo is signed (SHA1withRSA, hex) with the app's key. */
	public void checkSign(Map<String, String> request) throws Refusal {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(appSignKey);
			signature.update(request.get("txninfo").getBytes(StandardCharsets.UTF_8));
			if (signature.verify(SimulatedCard.hex(request.get("signcode")))) {
				return;
			}
		} catch (Exception e) {
			// no key, no signature or not hex
		}
		throw new Refusal("000097", "验签失败");
	}

	// ---- HTTP

	private void serveTxn(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		Map<String, String> request = new HashMap<>();
		try {
			Map<String, String> data = gson.fromJson(form.get("data"), new TypeToken<Map<String, String>>() { }.getType());
			request = gson.fromJson(data.get("txninfo"), new TypeToken<Map<String, String>>() { }.getType());
			request.put("signcode", data.get("signcode"));
			request.put("txninfo", data.get("txninfo"));
		} catch (RuntimeException e) {
			request.put("txncode", "");
		}
		Map<String, Object> answer = answer(request);
		Map<String, String> reply = new HashMap<>();
		reply.put("txninfo", gson.toJson(answer));
		System.out.println("[backend] " + request.get("txncode") + " -> " + answer.get("responsecode") + " " + answer.get("responsedesc"));
		send(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private synchronized Map<String, Object> answer(Map<String, String> request) {
		Map<String, Object> answer = new LinkedHashMap<>();
		String txncode = request.get("txncode");
		answer.put("txncode", txncode);
		String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
		answer.put("txndate", now.substring(0, 8));
		answer.put("txntime", now.substring(8));
		answer.put("syssesq", request.get("syssesq"));
		answer.put("refnum", String.format(Locale.ROOT, "%012d", ++serial));
		Txn txn = txncode == null ? null : txns.get(txncode);
		try {
			if (txn == null) {
				throw new Refusal("000096", "不支持的交易: " + txncode);
			}
			answer.putAll(txn.handle(request));
			answer.put("responsecode", "000000");
			answer.put("responsedesc", "交易成功");
		} catch (Refusal refusal) {
			answer.putAll(refusal.fields);
			answer.put("responsecode", refusal.code);
			answer.put("responsedesc", refusal.getMessage());
		} catch (RuntimeException e) {
			// A request the handler cannot take (a missing field, say) still gets an answer.
			e.printStackTrace();
			answer.put("responsecode", "000099");
			answer.put("responsedesc", "系统异常");
		}
		return answer;
	}

	/** A multipart upload: keeps each file part and answers its URL under putInData.<part name>. */
	private void serveUpload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		Map<String, String> urls = new HashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + (type == null ? "" : type.replaceFirst(".*boundary=", ""));
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !name.find() || name.start() > head) {
				continue;
			}
			String file = "upload" + files.size() + ".jpg";
			files.put(file, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			urls.put(name.group(1), url() + "files/" + file);
		}
		Map<String, Object> reply = new HashMap<>();
		reply.put("state", urls.isEmpty() ? "0" : "1");
		reply.put("msg", urls.isEmpty() ? "没有图片" : "ok");
		reply.put("putInData", urls);
		send(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	/** WeChat's code-for-token exchange: the stand-in takes the code as naming the WeChat user. */
	private void serveWeixinToken(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseForm(String.valueOf(exchange.getRequestURI().getRawQuery()));
		String code = query.get("code");
		Map<String, Object> reply = new HashMap<>();
		// Only a missing or empty code is refused here, and appid, secret and grant_type are never
		// read, unlike WeChat's own endpoint, which also refuses a wrong appid or secret and a
		// code that has expired or has already been exchanged once.
		if (code == null || code.isEmpty()) {
			reply.put("errcode", 40029);
			reply.put("errmsg", "invalid code");
		} else {
			reply.put("access_token", "token-" + code);
			reply.put("expires_in", 7200);
			reply.put("openid", "openid-" + code);
			reply.put("unionid", "unionid-" + code);
			reply.put("scope", "snsapi_userinfo");
		}
		send(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
		if (file == null) {
			send(exchange, 404, new byte[0], "text/plain");
		} else {
			send(exchange, 200, file, "application/octet-stream");
		}
	}

	/** The fields of an url-encoded form or query (pairs without a name are skipped). */
	public static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return form;
	}

	/** All bytes of a request body. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
