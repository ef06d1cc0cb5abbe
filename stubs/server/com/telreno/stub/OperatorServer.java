/*
 * Stand-in for the operator's web-service server (registration, log-in, SMS, balance, callbacks,
 * phone book, top-ups, upgrade), which cannot be had here. JDK only; state lives in memory.
 * Codes it "sends" by SMS or voice call are printed on its output. Payments answer unpaid unless a
 * test has marked the card or order paid through a Java method of this class.
 *
 * Run: java com.telreno.stub.OperatorServer <port> [latestVersionCode]
 */
package com.telreno.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class OperatorServer {

	/** One account of the operator. */
	public static class Account {
		String password;
		BigDecimal balance = BigDecimal.ZERO;
		LocalDate expiry = LocalDate.now().plusYears(1);
		boolean online;
		final List<String[]> packages = new ArrayList<>();
		List<Object> phonebook = new ArrayList<>();
	}

	private final HttpServer server;
	private final Random random = new Random();
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> codePhoneIds = new ConcurrentHashMap<>();
	private final Map<String, BigDecimal> paid = new ConcurrentHashMap<>();
	private final Map<String, String> rates = new LinkedHashMap<>();
	private final Map<String, String[]> amounts = new LinkedHashMap<>();
	private int nextPhoneId = 1000;
	private int latestVersion;
	private String latestUrl = "http://127.0.0.1/telreno_latest.apk";
	private String latestDescription = "";

	/** Every SMS sent, one [sender, recipient, text] per recipient. */
	public final List<String[]> sentSms = Collections.synchronizedList(new ArrayList<String[]>());
	/** Every callback asked for, [account, calling, called]. */
	public final List<String[]> callbacks = Collections.synchronizedList(new ArrayList<String[]>());
	/** The accounts that uploaded their phone book, in order. */
	public final List<String> phonebookUploads = Collections.synchronizedList(new ArrayList<String>());
	/** Every feedback and client-info report, [account, text]. */
	public final List<String[]> feedback = Collections.synchronizedList(new ArrayList<String[]>());

	public OperatorServer(int port) throws IOException {
		rates.put("CNY", "0.1600 USD");
		rates.put("USD", "1.0000 USD");
		rates.put("HKD", "0.1290 USD");
		amounts.put("CNY", new String[] { "50", "100", "200" });
		amounts.put("USD", new String[] { "10", "30", "50" });
		amounts.put("HKD", new String[] { "50", "100", "300" });
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		OperatorServer s = new OperatorServer(Integer.parseInt(args[0]));
		if (args.length > 1) {
			s.setLatestVersion(Integer.parseInt(args[1]), "A newer version", s.latestUrl);
		}
		s.start();
		System.out.println("Operator stand-in on 127.0.0.1:" + s.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// Test calls: what a person would read or what only a payment provider could say.

	/** The last code sent to the account by SMS or voice. */
	public String lastCode(String account) {
		return codes.get(account);
	}

	/** Marks a card (number and password), an order or a payment id paid with the given amount. */
	public void markPaid(String key, String amount) {
		paid.put(key, new BigDecimal(amount));
	}

	public void addPackage(String account, String typeName, String funName, String balance) {
		accounts.get(account).packages.add(new String[] { typeName, funName, balance });
	}

	public void setLatestVersion(int version, String description, String url) {
		latestVersion = version;
		latestDescription = description;
		latestUrl = url;
	}

	public BigDecimal balance(String account) {
		return accounts.get(account).balance;
	}

	public boolean hasAccount(String account) {
		return accounts.containsKey(account);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			q.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
		}
		String path = ex.getRequestURI().getPath();
		String reply;
		try {
			reply = answer(path, q);
		} catch (RuntimeException e) {
			reply = xml("-7", null);
		}
		if (reply == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				(reply.startsWith("{") ? "application/json" : "text/xml") + "; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String answer(String path, Map<String, String> q) {
		switch (path) {
		case "/api/service_info.php":
			return xml("0", "<back><ROW Name=\"" + q.get("clientname") + "\" Address=\"127.0.0.1:" + getPort()
					+ "\"/></back>");
		case "/api/GetPhoneID.php":
			return xml("0", "<back><phoneid>" + (nextPhoneId++) + "</phoneid></back>");
		case "/api/GetSMSCode.php":
			return sendCode(q.get("phone"), q.get("phoneid"), "SMS".equals(q.get("Para")) ? "SMS" : "voice call");
		case "/api/userVerify.php": {
			String phone = q.get("phone");
			String code = codes.get(phone);
			if (code == null || !md5(String.valueOf(Integer.parseInt(code) + Integer.parseInt(codePhoneIds.get(phone))))
					.equalsIgnoreCase(q.get("md5value"))) {
				return xml("-22", null);
			}
			if (accounts.containsKey(phone)) {
				return xml("-12", null);
			}
			Account a = new Account();
			a.password = q.get("pwd");
			accounts.put(phone, a);
			codes.remove(phone);
			return xml("0", null);
		}
		case "/api/loginVerify.php": {
			String check = check(q.get("username"), q.get("password"));
			if (check == null) {
				accounts.get(q.get("username")).online = true;
			}
			return xml(check == null ? "0" : check, null);
		}
		case "/api/resetpwd.php":
			return accounts.containsKey(q.get("phone")) ? sendCode(q.get("phone"), null, "SMS") : xml("-14", null);
		case "/api/resetpwd2.php": {
			Account a = accounts.get(q.get("phone"));
			if (a == null) {
				return xml("-14", null);
			}
			if (!q.get("vericode").equals(codes.get(q.get("phone")))) {
				return xml("-22", null);
			}
			a.password = q.get("newpwd");
			codes.remove(q.get("phone"));
			return xml("0", null);
		}
		case "/api/updatePassWord.php": {
			String check = check(q.get("phone"), q.get("oldpass"));
			if (check != null) {
				return xml("-1".equals(check) ? "-19" : check, null);
			}
			accounts.get(q.get("phone")).password = q.get("newpass");
			return xml("0", null);
		}
		case "/api/selectUserBalance.php": {
			String check = check(q.get("phone"), q.get("password"));
			return check != null ? xml(check, null) : xml("0", balanceBack(accounts.get(q.get("phone"))));
		}
		case "/api/selectFunBalance.php": {
			Account a = accounts.get(q.get("username"));
			if (a == null) {
				return xml("-14", null);
			}
			StringBuilder sb = new StringBuilder("<back>");
			for (String[] p : a.packages) {
				sb.append("<Fun><TypeName>").append(p[0]).append("</TypeName><FunGroupID>1</FunGroupID><FunName>")
						.append(p[1]).append("</FunName><FunBalance>").append(p[2])
						.append("</FunBalance><ExpiryDate>").append(a.expiry).append("</ExpiryDate>")
						.append("<AutoRecharge>N</AutoRecharge></Fun>");
			}
			return xml("0", sb.append("</back>").toString());
		}
		case "/api/sendsms.php": {
			String check = check(q.get("username"), q.get("userpwd"));
			if (check != null) {
				return xml(check, null);
			}
			int success = 0;
			int fail = 0;
			for (String to : q.get("sendnum").split(",")) {
				if (to.trim().matches("\\d+")) {
					sentSms.add(new String[] { q.get("username"), to.trim(), q.get("sendtxt") });
					success++;
				} else {
					fail++;
				}
			}
			return xml(success > 0 ? "0" : "-8", "<back><Success>" + success + "</Success><Fail>" + fail
					+ "</Fail></back>");
		}
		case "/api/BackCall.php": {
			String check = check(q.get("phone"), q.get("password"));
			if (check != null) {
				return xml(check, null);
			}
			callbacks.add(new String[] { q.get("phone"), q.get("calling"), q.get("called") });
			System.out.println("Callback: calling " + q.get("calling") + ", then " + q.get("called"));
			return xml("0", null);
		}
		case "/api/GetRegState.php": {
			Account a = accounts.get(q.get("phone"));
			return xml("0", "<back>" + (a != null && a.online ? "online" : "offline") + "</back>");
		}
		case "/api/api_rates.php": {
			String rate = rates.get(q.get("name"));
			return rate == null ? xml("-9", null)
					: xml("0", "<back><currency>" + q.get("name") + "</currency><exchange>" + rate
							+ "</exchange></back>");
		}
		case "/api/get_amount_info.php": {
			StringBuilder sb = new StringBuilder("<back>");
			for (Map.Entry<String, String[]> e : amounts.entrySet()) {
				sb.append('<').append(e.getKey()).append('>');
				for (String amount : e.getValue()) {
					sb.append("<Row amount=\"").append(amount).append("\" valid=\"365\"/>");
				}
				sb.append("</").append(e.getKey()).append('>');
			}
			return xml("0", sb.append("</back>").toString());
		}
		case "/api/UpGrade.php":
			if (latestVersion <= Integer.parseInt(q.get("softVer"))) {
				return xml("-20", null);
			}
			return xml("0", "<back><softVersion>" + latestVersion + "</softVersion><softUrl>" + latestUrl
					+ "</softUrl><softDescription>" + latestDescription + "</softDescription></back>");
		case "/api/userfeedback.php":
		case "/api/getclientinfo.php":
			feedback.add(new String[] { q.get("username"), q.containsKey("text") ? q.get("text") : q.toString() });
			return xml("0", null);
		case "/phonebook/post_phonebooks.php": {
			@SuppressWarnings("unchecked")
			Map<String, Object> book = (Map<String, Object>) new Json(q.get("phonebooks")).value();
			String account = (String) book.get("account");
			String check = check(account, (String) book.get("verify"));
			if (check == null && book.get("entryList") != null) {
				accounts.get(account).phonebook = (List<Object>) book.get("entryList");
				phonebookUploads.add(account);
			}
			return "{\"result\":\"" + (check == null ? "0" : check) + "\"}";
		}
		case "/phonebook/download_account.php":
		case "/phonebook/get_online_account.php": {
			String check = check(q.get("account"), q.get("verify"));
			if (check != null) {
				return "{\"result\":\"" + check + "\"}";
			}
			return phonebookReply(accounts.get(q.get("account")), q.get("contactId"));
		}
		case "/api/RechargeCallingCard.php":
			return pay(q.get("phone"), q.get("cardnum") + "/" + q.get("cardpass"), "-15", BACK);
		case "/api/yeepay/api.php":
			return pay(q.get("phone"), q.get("card") + "/" + q.get("pwd"), "1004", BACK);
		case "/api/paypal/sample/payments/Verify_payment.php":
			return pay(q.get("account"), q.get("paymentid"), "-9", BACK);
		case "/phonebook/alipay_recharge.php":
			return pay(q.get("account"), q.get("out_trade_no"), "-9", JSON);
		case "/api/googleiab/verify.php": {
			@SuppressWarnings("unchecked")
			Map<String, Object> purchase = (Map<String, Object>) new Json(q.get("data")).value();
			String account = String.valueOf(purchase.get("developerPayload")).split(";")[0];
			return pay(account, String.valueOf(purchase.get("orderId")), "-9", XML);
		}
		default:
			return null;
		}
	}

	private String sendCode(String phone, String phoneId, String how) {
		if (phoneId != null && accounts.containsKey(phone)) {
			return xml("-12", null);
		}
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.put(phone, code);
		if (phoneId != null) {
			codePhoneIds.put(phone, phoneId);
		}
		System.out.println("Code for " + phone + " by " + how + ": " + code);
		return xml("0", null);
	}

	/** null when the account exists and the password is right, else its result code. */
	private String check(String account, String password) {
		Account a = accounts.get(account);
		if (a == null) {
			return "-14";
		}
		return a.password.equals(password) ? null : "-1";
	}

	private String balanceBack(Account a) {
		return "<back><userbalance>" + a.balance.setScale(2) + "</userbalance><expirydate>" + a.expiry
				+ "</expirydate></back>";
	}

	/** Reply forms of the payment services: JSON, XML, XML with the new balance. */
	private static final int JSON = 0, XML = 1, BACK = 2;

	/** Credits what a test has marked paid under key; anything else is refused with failCode. */
	private String pay(String account, String key, String failCode, int reply) {
		Account a = accounts.get(account);
		BigDecimal amount = paid.remove(key);
		String result = a == null ? "-14" : amount == null ? failCode : "0";
		if ("0".equals(result)) {
			a.balance = a.balance.add(amount);
			a.expiry = LocalDate.now().plusYears(1);
		}
		if (reply == JSON) {
			return "{\"result\":\"" + result + "\"}";
		}
		return xml(result, reply == BACK && "0".equals(result) ? balanceBack(a) : null);
	}

	@SuppressWarnings("unchecked")
	private String phonebookReply(Account owner, String contactId) {
		List<String> entries = new ArrayList<>();
		List<String> phones = new ArrayList<>();
		for (Object o : owner.phonebook) {
			Map<String, Object> entry = (Map<String, Object>) o;
			String id = String.valueOf(((Number) entry.get("id")).longValue());
			List<String> users = new ArrayList<>();
			for (Object p : (List<Object>) entry.get("phoneList")) {
				Map<String, Object> phone = (Map<String, Object>) p;
				String number = String.valueOf(phone.get("phone")).replaceAll("[^0-9]", "");
				String cc = phone.get("countryCode") == null ? "" : String.valueOf(phone.get("countryCode"));
				String account = accounts.containsKey(cc + number) ? cc + number
						: accounts.containsKey(number) ? number : null;
				if (account != null) {
					users.add("{\"phone\":" + Json.quote(String.valueOf(phone.get("phone"))) + ",\"countryCode\":"
							+ Json.quote(cc) + ",\"viviacc\":" + Json.quote(account) + ",\"isOnline\":"
							+ accounts.get(account).online + "}");
				}
			}
			if (!users.isEmpty()) {
				entries.add("{\"id\":" + id + ",\"displayName\":" + Json.quote(String.valueOf(entry.get("displayName")))
						+ ",\"phoneList\":[" + String.join(",", users) + "]}");
				if (id.equals(contactId)) {
					phones.addAll(users);
				}
			}
		}
		if (contactId != null) {
			return "{\"result\":\"0\",\"phoneList\":[" + String.join(",", phones) + "]}";
		}
		return "{\"result\":\"0\",\"entryList\":[" + String.join(",", entries) + "]}";
	}

	private static String xml(String result, String back) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result>" + result + "</result>"
				+ (back == null ? "" : back) + "</root>";
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** A small JSON reader: objects become maps, arrays lists, numbers Double. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		static String quote(String v) {
			return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				skip();
				while (s.charAt(i) != '}') {
					String key = (String) value();
					skip();
					i++; // ':'
					map.put(key, value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
						skip();
					}
				}
				i++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				skip();
				while (s.charAt(i) != ']') {
					list.add(value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					}
					skip();
				}
				i++;
				return list;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') {
							d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (d == 'n') {
							d = '\n';
						}
					}
					sb.append(d);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			return word.equals("null") ? null : (Object) Double.valueOf(word);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
