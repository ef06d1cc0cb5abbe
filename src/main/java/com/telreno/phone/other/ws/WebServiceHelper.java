/*
 * Wraps the app's server API in typed static calls: each public method fills named values, picks a
 * path and a response class, and hands them to a shared GET or POST core. The core resolves the
 * current server through AppSettings and builds the full URL through WebServiceManager. It parses
 * the body as XML or JSON and, on any exception, walks the configured server list in order until
 * one answers or the list runs out. Callers get the parsed response object or null. They then pass
 * it to parseWebServiceResult, which maps the leading numeric code of its result text to a
 * localized message and an error flag.
 */
package com.telreno.phone.other.ws;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telreno.phone.R;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.ws.response.AlipayRechargeResponse;
import com.telreno.phone.other.ws.response.ApiRatesResponse;
import com.telreno.phone.other.ws.response.BackCallResponse;
import com.telreno.phone.other.ws.response.BaseResponse;
import com.telreno.phone.other.ws.response.GetAmountInfoResponse;
import com.telreno.phone.other.ws.response.GetClientInfoResponse;
import com.telreno.phone.other.ws.response.GetPhoneIdResponse;
import com.telreno.phone.other.ws.response.GetRegStateResponse;
import com.telreno.phone.other.ws.response.GetSMSCodeResponse;
import com.telreno.phone.other.ws.response.GoogleIabRechargeResponse;
import com.telreno.phone.other.ws.response.IsTelrenoUserResponse;
import com.telreno.phone.other.ws.response.LoginVerifyResponse;
import com.telreno.phone.other.ws.response.PaypalRechargeResponse;
import com.telreno.phone.other.ws.response.PbkDownloadAccountResponse;
import com.telreno.phone.other.ws.response.PbkGetOnlineAccountResponse;
import com.telreno.phone.other.ws.response.PbkPostPhonebooksRequest;
import com.telreno.phone.other.ws.response.PbkPostPhonebooksResponse;
import com.telreno.phone.other.ws.response.RechargeCallingCardResponse;
import com.telreno.phone.other.ws.response.ResetPasswordRequestResponse;
import com.telreno.phone.other.ws.response.ResetPasswordResponse;
import com.telreno.phone.other.ws.response.SelectFunBalanceResponse;
import com.telreno.phone.other.ws.response.SelectUserBalanceResponse;
import com.telreno.phone.other.ws.response.SendPhoneIdResponse;
import com.telreno.phone.other.ws.response.SendSMSResponse;
import com.telreno.phone.other.ws.response.ServiceInfoResponse;
import com.telreno.phone.other.ws.response.UpdatePasswordResponse;
import com.telreno.phone.other.ws.response.UpgradeResponse;
import com.telreno.phone.other.ws.response.UserFeedbackResponse;
import com.telreno.phone.other.ws.response.UserVerifyResponse;
import com.telreno.phone.other.ws.response.YeePayApiResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class WebServiceHelper {

	private static final boolean IGNORE_CERT = true;

	private static final String TAG = "WebServiceHelper";

	/**
	 * Recursive GET with failover. An index of -1 means the server currently in use; any other
	 * index picks that entry of the configured server list. Example with three configured servers:
	 * the in-use server throws, then entries 0, 1 and 2 are tried in turn. The call with index 3
	 * returns null, which bounds the recursion by the list length.
	 */
	private static <T> T getForEntityRetry(String relative, Class<T> c,
			Map<String, ?> vars, boolean useXml, boolean useJson, int index) {

		String server = null;
		// Only the first attempt uses the in-use server; every retry reads the full list again
		// from AppSettings.
		if (index < 0) {
			server = AppSettings.getInstance().getServerInUse();
		} else {
			String[] servers = AppSettings.getInstance().getServerUrls();
			// A missing list or an index past its end ends the failover chain with null rather
			// than throwing.
			if (servers == null) {
				return null;
			} else if (index >= servers.length) {
				return null;
			} else {
				server = servers[index];
			}
		}

		boolean ssl = AppSettings.getInstance().getServerUseSSL();

		// SSL is one global setting, so every server in the failover chain is reached with the
		// same scheme.
		String url = WebServiceManager.getUrl(relative, server, ssl);

		T result = null;
		try {
			// The flags choose which message converters the template parses the body with; the
			// caller sets exactly one of them.
			RestTemplate rest = RestHelper.getRestTemplate(useXml, useJson,
					true);
			// RestTemplate fills each {placeholder} in the path from the map by key, URL-encoding
			// the value. Map keys are case-sensitive and must match the template's names.
			ResponseEntity<T> response = rest.getForEntity(url, c, vars);
			// Only 200 and 202 yield a body. A response with any other status leaves null without
			// trying another server, because failover happens only when an exception is thrown.
			if (response != null
					&& (response.getStatusCode() == HttpStatus.OK || response
							.getStatusCode() == HttpStatus.ACCEPTED)) {
				result = response.getBody();
			}
		} catch (ResourceAccessException ex) {
			// Server certificate error, retry on next server
			Log.e(TAG, "Server certificate error", ex);
			result = getForEntityRetry(relative, c, vars, useXml, useJson,
					index + 1);
		} catch (Exception ex) {
			Log.e(TAG, "error in getForEntity()", ex);
			result = getForEntityRetry(relative, c, vars, useXml, useJson,
					index + 1);
		}
		return result;
	}

	/**
	 * Public entry point; starts the failover chain at the in-use server.
	 */
	public static <T> T getForEntity(String relative, Class<T> c,
			Map<String, ?> vars, boolean useXml, boolean useJson) {
		return getForEntityRetry(relative, c, vars, useXml, useJson, -1);
	}

	/**
	 * Parses the response body as XML.
	 */
	public static <T> T getForEntityWithXml(String relative, Class<T> c,
			Map<String, ?> vars) {
		return getForEntity(relative, c, vars, true, false);
	}

	/**
	 * Parses the response body as JSON.
	 */
	public static <T> T getForEntityWithJson(String relative, Class<T> c,
			Map<String, ?> vars) {
		return getForEntity(relative, c, vars, false, true);
	}

	/**
	 * Store purchase check sent as a GET with the purchase details in the query; the reply is
	 * parsed as JSON.
	 */
	public static GoogleIabRechargeResponse googlePlayVerify(String account,
			String productId, String payload, String purchaseToken) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("username", encode(account));
		vars.put("sku", encode(productId));
		vars.put("payload", encode(payload));
		vars.put("purchaseToken", encode(purchaseToken));
		return getForEntityWithJson(
				"api/googlePlay.php?username={username}&sku={sku}&payload={payload}&purchaseToken={purchaseToken}",
				GoogleIabRechargeResponse.class, vars);
	}

	/**
	 * POST counterpart of getForEntityRetry, using a raw HttpClient and form-encoded parameters.
	 * It applies the same index rules and the same failover on exceptions. Unlike the GET path, it
	 * does not check the HTTP status: any body that parses is returned.
	 */
	private static <T> T postForEntityRetry(String relative, Class<T> c,
			List<NameValuePair> nameValuePairs, boolean useXml,
			boolean useJson, int index) {
		String server = null;
		if (index < 0) {
			server = AppSettings.getInstance().getServerInUse();
		} else {
			String[] servers = AppSettings.getInstance().getServerUrls();
			if (servers == null) {
				return null;
			} else if (servers.length <= index) {
				return null;
			} else {
				server = servers[index];
			}
		}

		boolean ssl = AppSettings.getInstance().getServerUseSSL();

		String url = WebServiceManager.getUrl(relative, server, ssl);

		T result = null;
		HttpClient httpclient = RestHelper.getHttpClient(true);

		HttpPost httppost = new HttpPost(url);
		try {
			// The form body is encoded as UTF-8 so that non-ASCII values reach the server intact.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// Reads the encoded form body back and logs it decoded, line by line.
			// UrlEncodedFormEntity is string-backed and repeatable, so this read does not use up
			// the body that execute later sends.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httppost.getEntity().getContent()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				Log.d(TAG,
						String.format("! httppost entity: %s",
								URLDecoder.decode(line, "utf-8")));
			}

			HttpResponse response = httpclient.execute(httppost);

			// The whole body is buffered as a string before parsing, so the parser never reads the
			// stream directly.
			final String buf = EntityUtils.toString(response.getEntity());

			// JSON takes priority when both flags are set. With neither flag set, the body is read
			// but result stays null.
			if (useJson) {
				Gson gson = new Gson();
				result = gson.fromJson(buf, c);

			} else if (useXml) {
				Serializer serializer = new Persister();
				result = serializer.read(c, buf);
			}
		} catch (Exception ex) {
			Log.e(TAG, "error in postForEntity()", ex);
			result = postForEntityRetry(relative, c, nameValuePairs, useXml,
					useJson, index + 1);
		}

		return result;
	}

	/**
	 * Public entry point for form POSTs; starts the failover chain at the in-use server.
	 */
	public static <T> T postForEntity(String relative, Class<T> c,
			List<NameValuePair> nameValuePairs, boolean useXml, boolean useJson) {
		return postForEntityRetry(relative, c, nameValuePairs, useXml, useJson,
				-1);
	}

	private static String encode(String s) {
		return s;
	}

	/**
	 * Reports an Alipay trade number for the given account and parses a JSON reply; the path
	 * template is inline.
	 */
	public static AlipayRechargeResponse alipayRecharge(String trade_no,
			String phone) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("out_trade_no", encode(trade_no));
		vars.put("account", encode(phone));
		return getForEntityWithJson(
				"phonebook/alipay_recharge.php?out_trade_no={out_trade_no}&account={account}",
				AlipayRechargeResponse.class, vars);
	}

	/**
	 * Rate lookup for a destination number, sent under the template name "name".
	 */
	public static ApiRatesResponse apiRates(String dest_num) {

		Map<String, String> vars = new HashMap<String, String>();
		vars.put("name", encode(dest_num));
		return getForEntityWithXml(WebServiceManager.APIRATES_URL,
				ApiRatesResponse.class, vars);
	}

	/**
	 * Requests a call-back between the calling and called numbers, authenticated by phone and
	 * password.
	 */
	public static BackCallResponse backCall(String phone, String pwd,
			String id, String calling, String called) {

		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phone));
		vars.put("password", encode(pwd));
		vars.put("id", encode(id));
		vars.put("calling", encode(calling));
		vars.put("called", encode(called));
		return getForEntityWithXml(
				WebServiceManager.BACKCALL_URL,
				BackCallResponse.class, vars);
	}

	/**
	 * Sends no parameters; the empty map suffices when the path constant has no placeholders.
	 */
	public static GetAmountInfoResponse getAmountInfo() {
		Map<String, String> vars = new HashMap<String, String>();

		return getForEntityWithXml(WebServiceManager.GETAMOUNTINFO_URL,
				GetAmountInfoResponse.class, vars);
	}

	/**
	 * Reports device and network details together with the phone id and username. The reply comes
	 * back as XML.
	 */
	public static GetClientInfoResponse getClientInfo(String phone_model,
			String phone_os, String country, String imei, String imsi,
			String access_net, String operators, String sdk_version,
			String manufacture, String phoneid, String username) {
		Map<String, String> vars = new HashMap<String, String>();
		// The client name is a fixed constant rather than a caller value.
		vars.put("name", WebServiceManager.GETCLIENTINFO_NAME_TELRENO);
		vars.put("phone_model", encode(phone_model));
		vars.put("phone_os", encode(phone_os));
		vars.put("country", encode(country));
		vars.put("imei", encode(imei));
		vars.put("imsi", encode(imsi));
		vars.put("access_net", encode(access_net));
		vars.put("operators", encode(operators));
		vars.put("sdk_version", encode(sdk_version));
		vars.put("manufacture", encode(manufacture));
		vars.put("phoneid", encode(phoneid));
		vars.put("username", encode(username));
		// Each map key above needs a matching {placeholder} here. A key without a placeholder is
		// ignored; a placeholder without a key makes RestTemplate throw, which the core treats as
		// a failure and retries.
		return getForEntityWithXml(
				"api/getclientinfo.php?name={name}"
						+ "&phone_model={phone_model}" + "&phone_os={phone_os}"
						+ "&country={country}" + "&imei={imei}"
						+ "&imsi={imsi}" + "&access_net={access_net}"
						+ "&operators={operators}"
						+ "&sdk_version={sdk_version}"
						+ "&manufacture={manufacture}"
						+ "&phoneid={phoneid}" + "&username={username}",
				GetClientInfoResponse.class, vars);
	}

	public static GetPhoneIdResponse getPhoneId(String ios) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("ios", encode(ios));
		return getForEntityWithXml(WebServiceManager.GETPHONEID_URL,
				GetPhoneIdResponse.class, vars);
	}

	public static GetRegStateResponse getRegState(String phone) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phone));
		return getForEntityWithXml(WebServiceManager.GETREGSTATE_URL,
				GetRegStateResponse.class, vars);
	}

	/**
	 * Asks the server to send an SMS verification code to a phone bound to a phone id.
	 */
	public static GetSMSCodeResponse getSMSCode(String phone, String phoneid,
			String para, String language) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phone));
		vars.put("phoneid", encode(phoneid));
		// The key is "Para" with a capital P. Placeholder matching is case-sensitive, so it must
		// stay in step with the name used in GETSMSCODE_URL.
		vars.put("Para", encode(para));
		vars.put("language", encode(language));
		return getForEntityWithXml(
				WebServiceManager.GETSMSCODE_URL,
				GetSMSCodeResponse.class, vars);
	}

	/**
	 * Sends the store's signed purchase data and its signature as form fields. The reply is parsed
	 * as XML.
	 */
	public static GoogleIabRechargeResponse googleIabRecharge(String data,
			String sign) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		nameValuePairs.add(new BasicNameValuePair("data", data));
		nameValuePairs.add(new BasicNameValuePair("sign", sign));

		return postForEntity("api/googleiab/verify.php",
				GoogleIabRechargeResponse.class, nameValuePairs, true, false);
	}

	public static IsTelrenoUserResponse isTelrenoUser(String phone) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phone));
		return getForEntityWithXml(WebServiceManager.ISVIVICALLUSER_URL,
				IsTelrenoUserResponse.class, vars);
	}

	public static LoginVerifyResponse loginVerify(String phone, String pwd) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("username", encode(phone));
		vars.put("password", encode(pwd));
		return getForEntityWithXml(
				WebServiceManager.LOGINVERIFY_URL,
				LoginVerifyResponse.class, vars);
	}

	/**
	 * Verifies a PayPal payment id for an account in the given environment, via a form POST with
	 * an XML reply.
	 */
	public static PaypalRechargeResponse paypalRecharge(String account,
			String paymentId, String env) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		nameValuePairs.add(new BasicNameValuePair("account", account));
		nameValuePairs.add(new BasicNameValuePair("paymentid", paymentId));
		nameValuePairs.add(new BasicNameValuePair("env", env));
		return postForEntity("api/paypal/sample/payments/Verify_payment.php",
				PaypalRechargeResponse.class, nameValuePairs, true, false);
	}

	/**
	 * Redeems a calling card for a phone number. The card number, card password and operator are
	 * passed in the query.
	 */
	public static RechargeCallingCardResponse rechargeCallingCard(
			String phoneNo, String cardNo, String cardPwd, String operator) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phoneNo));
		vars.put("cardnum", encode(cardNo));
		vars.put("cardpass", encode(cardPwd));
		vars.put("opuser", encode(operator));
		return getForEntityWithXml(
				"api/RechargeCallingCard.php?phone={phone}&cardnum={cardnum}"
						+ "&cardpass={cardpass}" + "&opuser={opuser}",
				RechargeCallingCardResponse.class, vars);
	}

	/**
	 * First step of a password reset: the server is asked to issue a verification code for the
	 * phone.
	 */
	public static ResetPasswordRequestResponse resetPasswordRequest(String phone) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phone));
		return getForEntityWithXml(WebServiceManager.RESETPASSWORDREQUEST_URL,
				ResetPasswordRequestResponse.class, vars);
	}

	/**
	 * Second step of a password reset: the code from resetPasswordRequest and the new password are
	 * sent together.
	 */
	public static ResetPasswordResponse resetPassword(String account,
			String code, String password) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(account));
		vars.put("vericode", encode(code));
		vars.put("newpwd", encode(password));
		return getForEntityWithXml(
				WebServiceManager.RESETPASSWORD_URL, ResetPasswordResponse.class,
				vars);
	}

	/**
	 * Balance query by username alone.
	 */
	public static SelectFunBalanceResponse selectFunBalance(String username) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("username", encode(username));
		return getForEntityWithXml(
				WebServiceManager.SELECTFUNBALANCE_URL,
				SelectFunBalanceResponse.class, vars);
	}

	/**
	 * Balance query that authenticates with account and password.
	 */
	public static SelectUserBalanceResponse selectUserBalance(String account,
			String password) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(account));
		vars.put("password", encode(password));
		return getForEntityWithXml(
				WebServiceManager.SELECTUSERBALANCE_URL,
				SelectUserBalanceResponse.class, vars);
	}

	/**
	 * Binds a phone id to a phone number on the server.
	 */
	public static SendPhoneIdResponse sendPhoneId(String phone, String phoneid) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phone));
		vars.put("phoneid", encode(phoneid));
		return getForEntityWithXml(
				WebServiceManager.SENDPHONEID_URL,
				SendPhoneIdResponse.class, vars);
	}

	/**
	 * Sends a text message through the server. The message length goes in as a decimal string, so
	 * 160 becomes "160".
	 */
	public static SendSMSResponse sendSMS(String username, String userpwd,
			String sendnum, String sendtxt, int smsLength) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("username", encode(username));
		vars.put("userpwd", encode(userpwd));
		vars.put("sendnum", encode(sendnum));
		vars.put("sendtxt", encode(sendtxt));
		vars.put("smslength", encode(String.valueOf(smsLength)));
		return getForEntityWithXml(
				WebServiceManager.SENDSMS_URL,
				SendSMSResponse.class, vars);
	}

	/**
	 * The caller's key is sent under the name "clientname".
	 */
	public static ServiceInfoResponse serviceInfo(String key) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("clientname", encode(key));
		return getForEntityWithXml(
				WebServiceManager.SERVICEINFO_URL,
				ServiceInfoResponse.class, vars);
	}

	/**
	 * Changes a password. The server checks the old password, and code -19 is reported when it
	 * does not match.
	 */
	public static UpdatePasswordResponse updatePassword(String username,
			String oldpass, String newpass) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(username));
		vars.put("oldpass", encode(oldpass));
		vars.put("newpass", encode(newpass));
		return getForEntityWithXml(
				WebServiceManager.UPDATEPASSWORD_URL,
				UpdatePasswordResponse.class, vars);
	}

	/**
	 * Update check. The system and type parameters are fixed constants; only the versions,
	 * language and source come from the caller.
	 */
	public static UpgradeResponse upgrade(String sysver, String softver,
			String lang, String source) {

		Map<String, String> vars = new HashMap<String, String>();
		vars.put("sys", WebServiceManager.UPGRADE_SYS_ANDROID);
		vars.put("sysVer", encode(sysver));
		vars.put("softVer", encode(softver));
		vars.put("type", WebServiceManager.UPGRADE_TYPE_HYT);
		vars.put("lang", encode(lang));
		vars.put("source", encode(source));

		return getForEntityWithXml(WebServiceManager.UPGRADE_URL, UpgradeResponse.class, vars);
	}

	public static UserFeedbackResponse userFeedback(String username, String text) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("username", encode(username));
		vars.put("text", encode(text));
		return getForEntityWithXml(
				WebServiceManager.USERFEEDBACK_URL,
				UserFeedbackResponse.class, vars);
	}

	public static UserVerifyResponse userVerify(String phone, String pwd,
			String md5value, String timezone) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phone));
		vars.put("pwd", encode(pwd));
		vars.put("md5value", encode(md5value));
		vars.put("timezone", encode(timezone));
		return getForEntityWithXml(
				WebServiceManager.USERVERIFY_URL,
				UserVerifyResponse.class, vars);
	}

	/**
	 * Card payment call with an inline path template and an XML reply.
	 */
	public static YeePayApiResponse yeePayApi(String phone, String card,
			String balance, String pwd, String code) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("phone", encode(phone));
		vars.put("card", encode(card));
		vars.put("balance", encode(balance));
		vars.put("pwd", encode(pwd));
		vars.put("code", encode(code));
		return getForEntityWithXml(
				"api/yeepay/api.php?phone={phone}&card={card}" + "&balance={balance}" + "&pwd={pwd}" + "&code={code}",
				YeePayApiResponse.class, vars);
	}
	
	/**
	 * Phonebook account download. Unlike most calls here, it parses the reply as JSON.
	 */
	public static PbkDownloadAccountResponse pbkDownloadAccount(String account,
			String verify, String phoneId) {

		Map<String, String> vars = new HashMap<String, String>();
		vars.put("account", encode(account));
		vars.put("verify", encode(verify));
		vars.put("phoneId", encode(phoneId));

		return getForEntityWithJson(
				WebServiceManager.PBK_DOWNLOAD_ACCOUNT_URL,
				PbkDownloadAccountResponse.class, vars);
	}

	/**
	 * Fetches the online account for one contact; the reply is parsed as JSON.
	 */
	public static PbkGetOnlineAccountResponse pbkGetOnlineAccount(
			String account, String verify, long contactId, String phoneId) {

		Map<String, String> vars = new HashMap<String, String>();
		vars.put("account", encode(account));
		vars.put("verify", encode(verify));
		// The long id is turned into its decimal text before being placed in the map, so 42L
		// becomes "42".
		vars.put("contactId", encode(String.valueOf(contactId)));
		vars.put("phoneId", encode(phoneId));

		return getForEntityWithJson(
				WebServiceManager.PBK_GET_ONLINE_ACCOUNT_URL,
				PbkGetOnlineAccountResponse.class, vars);
	}

	/**
	 * Uploads phonebooks by serializing the whole request object to JSON and sending it as one
	 * form field, "phonebooks". The reply is parsed as JSON, since useJson is true and useXml is
	 * false.
	 */
	public static PbkPostPhonebooksResponse pbkPostPhonebooks(
			PbkPostPhonebooksRequest request) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		Gson gson = new Gson();
		nameValuePairs.add(new BasicNameValuePair("phonebooks", gson
				.toJson(request)));
		return postForEntity(WebServiceManager.PBK_POST_PHONEBOOKS_URL,
				PbkPostPhonebooksResponse.class, nameValuePairs, false, true);
	}

	/**
	 * Turns any response into a WebServiceResult of code, message and error flag. Only code 0
	 * clears the error flag. Example: a result of "0|12.5" splits into "0" and "12.5", parses to
	 * 0, and gives the success message with error false. A result of "-15|x" gives the
	 * card-password message with error true.
	 */
	public static WebServiceResult parseWebServiceResult(
			BaseResponse baseResponse, Context context) {

		// Integer.MAX_VALUE is a sentinel that no case matches. If the first field is not a
		// number, for example "ok|1", the code stays here and falls to the default branch. That
		// branch returns an empty message with error true.
		int code = Integer.MAX_VALUE;
		String err = "";
		boolean error = true;

		// A null response becomes code 9999, the same code the switch maps to the network-error
		// text.
		if (baseResponse == null) {
			// No response: reported as a network error
			code = 9999;
		} else {

			try {
				String result = baseResponse.getResult();
				// A null or empty result string is treated as code -9, which maps to the no-result
				// message.
				if (TextUtils.isEmpty(result)) {
					code = -9;
				} else {
					// The pipe is escaped because split takes a regex. Only the text before the
					// first pipe is used; any later fields are ignored here.
					String[] ss = result.split("\\|");
					if (ss != null && ss.length >= 1) {
						try {
							// Leading or trailing spaces, or a non-numeric field, throw here and
							// leave the sentinel code in place.
							code = Integer.parseInt(ss[0]);
						} catch (NumberFormatException ex) {
							Log.e(TAG, "error in parseWebServiceResult()", ex);
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "error in parseWebServiceResult()", ex);
			}
		}

		// Negative codes are account and request errors and the 1000 and 2000 ranges are
		// payment-card errors. Any code not listed, including gaps such as 1005, keeps the empty
		// message and error true.
		switch (code) {
		case 0:
			err = context.getString(R.string.ws_message_success);
			error = false;
			break;

		case -1:
			err = context.getString(R.string.ws_message_incorrect_username_password);
			break;

		case -2:
			err = context.getString(R.string.ws_message_user_disabled);
			break;

		case -3:
			err = context.getString(R.string.ws_message_user_locked);
			break;

		case -4:
			err = context.getString(R.string.ws_message_user_validity_period);
			break;

		case -5:
			err = context.getString(R.string.ws_message_balance_less_than);
			break;

		case -6:
			err = context.getString(R.string.ws_message_missing_parameter);
			break;

		case -7:
			err = context.getString(R.string.ws_message_system_error);
			break;

		case -8:
			err = context.getString(R.string.ws_message_send_fail);
			break;

		case -9:
			err = context.getString(R.string.ws_message_no_result);
			break;

		case -10:
			err = context.getString(R.string.ws_message_phoneid_error);
			break;

		case -11:
			err = context.getString(R.string.ws_message_send_more_than_3_times);
			break;

		case -12:
			err = context.getString(R.string.ws_message_user_already_exist);
			break;

		case -13:
			err = context.getString(R.string.ws_message_wrong_number);
			break;

		case -14:
			err = context.getString(R.string.ws_message_user_does_not_extst);
			break;

		case -15:
			err = context.getString(R.string.ws_message_cardnum_card_password_incorrect);
			break;

		case -16:
			err = context.getString(R.string.ws_message_card_has_been_used);
			break;

		case -17:
			err = context.getString(R.string.ws_message_card_locked_out);
			break;

		case -18:
			err = context.getString(R.string.ws_message_receiving_phone_restrictions);
			break;

		case -19:
			err = context.getString(R.string.ws_message_old_password_incorrect);
			break;

		case -20:
			err = context.getString(R.string.ws_message_current_version_is_latest);
			break;

		case -21:
			err = context.getString(R.string.ws_message_no_update);
			break;

		case -22:
			err = context.getString(R.string.ws_message_verification_incorrect);
			break;

		case -23:
			err = context.getString(R.string.ws_message_verification_code_timeout);
			break;

		case -24:
			err = context.getString(R.string.ws_message_duplicated_order);
			break;

		case -25:
			err = context.getString(R.string.ws_message_amount_cannot_less_than_zero);
			break;

		case -26:
			err = context.getString(R.string.ws_message_recharge_more_than);
			break;

		case -27:
			err = context.getString(R.string.ws_message_card_expired);
			break;

		case -28:
			err = context.getString(R.string.ws_message_more_than_ten_times);
			break;

		// Payment card error codes
		case 1001:
			err = context.getString(R.string.ws_message_pay_invalid_card_parameter);
			break;

		case 1002:
			err = context.getString(R.string.ws_message_pay_too_many_card_submit);
			break;

		case 1003:
			err = context.getString(R.string.ws_message_pay_not_supported_card_type);
			break;

		case 1004:
			err = context.getString(R.string.ws_message_pay_invalid_password_or_card);
			break;

		case 1006:
			err = context.getString(R.string.ws_message_pay_invalid_card);
			break;

		case 1007:
			err = context.getString(R.string.ws_message_pay_insufficient_remaining_amount);
			break;

		case 1008:
			err = context.getString(R.string.ws_message_pay_expired_card);
			break;

		case 1010:
			err = context.getString(R.string.ws_message_pay_card_under_progress);
			break;

		case 2005:
			err = context.getString(R.string.ws_message_pay_card_has_already_been_used);
			break;

		case 2006:
			err = context.getString(R.string.ws_message_pay_card_password_under_progress);
			break;

		case 2007:
			err = context.getString(R.string.ws_message_pay_fake_card);
			break;

		case 2008:
			err = context.getString(R.string.ws_message_pay_card_type_under_maintenance);
			break;

		case 2009:
			err = context.getString(R.string.ws_message_pay_zhejiang_chinamobile_under_maintenance);
			break;

		case 2010:
			err = context.getString(R.string.ws_message_pay_jiangsu_chinamobile_under_maintenance);
			break;

		case 2011:
			err = context.getString(R.string.ws_message_pay_fujian_chinamobile_under_maintenance);
			break;

		case 2012:
			err = context.getString(R.string.ws_message_pay_liaoning_chinamobile_under_maintenance);
			break;

		case 10000:
			err = context
					.getString(R.string.ws_message_pay_unknown_error);
			break;
			
		// Reached both from a null response and from a server result whose first field is 9999;
		// both show the network-error text.
		case 9999:
			err = context.getString(R.string.neterror);
			break;
			
		default:
			break;
		}

		// The code is returned unchanged, so callers can still tell an unlisted code or the
		// Integer.MAX_VALUE sentinel apart from the mapped ones.
		return new WebServiceResult(code, err, error);
	}
}
