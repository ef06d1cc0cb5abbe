/*
 * Keeps the user's account, server choice, profile and callback options in one private
 * SharedPreferences file. Access goes through a process-wide instance that init creates. Unset
 * strings read as an empty string, unset flags read as their listed defaults, and every setter
 * commits synchronously. The user name and the full numbers are never stored; they are rebuilt on
 * each call from the stored country code and number.
 */
package com.telreno.phone.other.mainui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.telreno.phone.other.mainui.Constants.Language;
import com.telreno.phone.other.ws.WebServiceManager;

import java.util.Locale;

/**
 * The logged-in user, the server list, the profile and the callback and UI flags, kept in the
 * app's SharedPreferences so they survive restarts.
 */
public class AppSettings {

	private static final String PREFS_NAME = "telreno_settings";

	/** Country codes whose national numbers keep their leading 0. */
	public static final String[] ALLOW_LEADING_ZERO_COUNTRY_CODES = { "39" };

	/**
	 * The two server keys are public constants; the other keys are used only inside this class.
	 */
	public static final String KEY_SERVER_IN_USE = "server_in_use";
	public static final String KEY_SERVER_USE_SSL = "server_use_ssl";
	private static final String KEY_SERVER_URLS = "server_urls";
	private static final String KEY_USER_PASS = "user_pass";
	private static final String KEY_USER_PHONE_ID = "user_phone_id";
	private static final String KEY_USER_PHONE_NUMBER = "user_phone_number";
	private static final String KEY_USER_COUNTRY_CODE = "user_country_code";
	private static final String KEY_PROFILE_NAME = "profile_name";
	private static final String KEY_PROFILE_STATUS = "profile_status";
	private static final String KEY_CALLBACK_COUNTRY_CODE = "callback_country_code";
	private static final String KEY_CALLBACK_PHONE_NUMBER = "callback_phone_number";
	private static final String KEY_HAS_CREATED_SHORTCUT = "has_created_shortcut";
	private static final String KEY_HAS_SUBMIT_CLIENT_INFO = "has_submit_client_info";
	private static final String KEY_CALLBACK_AUTO_ANSWER = "callback_auto_answer";
	private static final String KEY_CALLBACK_CALLIN_VIBRATE = "callback_callin_vibrate";
	private static final String KEY_CALLBACK_WAITING_AUDIO = "callback_waiting_audio";
	private static final String KEY_USER_ACTIVATED = "user_activated";

	/**
	 * Five minutes: 5 × 60 × 1000 = 300000 ms.
	 */
	private static final long CONTACTS_REFRESH_INTERVAL = 5 * 60 * 1000;

	/**
	 * Null until init runs; getInstance never creates it.
	 */
	private static AppSettings instance;

	private final SharedPreferences prefs;

	private AppSettings(Context context) {
		// Uses one named file, separate from the default preferences that SipConfigManager writes.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Called once by the application at start. */
	public static void init(Context context) {
		// Holds the application context rather than the caller's, so the instance can outlive any
		// activity passed in.
		instance = new AppSettings(context.getApplicationContext());
	}

	public static AppSettings getInstance() {
		return instance;
	}

	/** The account name of the web services: country code followed by the number. */
	public static String parseUserName(String countryCode, String phoneNumber) {
		// Country code "1" and number "5550100" give "15550100"; no separator is added, and either
		// part may be empty.
		return countryCode + phoneNumber;
	}

	public static String getUserPhotoFullPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/telreno/photo";
	}

	private String get(String key) {
		// Unset keys read as an empty string.
		return prefs.getString(key, "");
	}

	private void put(String key, String value) {
		// commit writes synchronously on the calling thread.
		prefs.edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public String getUserName() {
		// Derived on every call from the stored code and number, so changing either one changes
		// the name.
		return parseUserName(getUserCountryCode(), getUserPhoneNumber());
	}

	public String getUserPass() {
		return get(KEY_USER_PASS);
	}

	public void setUserPass(String pass) {
		put(KEY_USER_PASS, pass);
	}

	public String getUserPhoneId() {
		return get(KEY_USER_PHONE_ID);
	}

	public void setUserPhoneId(String phoneId) {
		put(KEY_USER_PHONE_ID, phoneId);
	}

	public String getUserPhoneNumber() {
		return get(KEY_USER_PHONE_NUMBER);
	}

	public void setUserPhoneNumber(String phoneNumber) {
		put(KEY_USER_PHONE_NUMBER, phoneNumber);
	}

	public String getUserCountryCode() {
		return get(KEY_USER_COUNTRY_CODE);
	}

	public void setUserCountryCode(String countryCode) {
		put(KEY_USER_COUNTRY_CODE, countryCode);
	}

	public String getUserFullPhoneNumber() {
		return getUserCountryCode() + getUserPhoneNumber();
	}

	public Language getUserLanguage() {
		// Any language other than Chinese gives English. Chinese with region CN gives simplified;
		// any other region, including none, gives traditional, so zh_TW gives TRADITIONAL_CHINESE.
		Locale locale = Locale.getDefault();
		if (!"zh".equals(locale.getLanguage())) {
			return Language.ENGLISH;
		}
		return "CN".equals(locale.getCountry()) ? Language.SIMPLIFIED_CHINESE : Language.TRADITIONAL_CHINESE;
	}

	public String getLangCode() {
		// Only two codes reach the web service: English, or one Chinese code shared by both
		// scripts.
		return getUserLanguage() == Language.ENGLISH ? WebServiceManager.GETSMSCODE_LANGUAGE_EN
				: WebServiceManager.GETSMSCODE_LANGUAGE_ZH;
	}

	public String getAppInstallSource() {
		return "telreno";
	}

	public String getServerInUse() {
		// Unlike the other strings, this falls back to WebServiceManager.DEFAULT_SERVER instead of
		// an empty string.
		return prefs.getString(KEY_SERVER_IN_USE, WebServiceManager.DEFAULT_SERVER);
	}

	public String[] getServerUrls() {
		String urls = get(KEY_SERVER_URLS);
		// Stored as one comma-joined string: {"a", "b"} is saved as "a,b". An empty value reads
		// back as null, so saving an empty array also comes back as null.
		return TextUtils.isEmpty(urls) ? null : urls.split(",");
	}

	public void setServerUrls(String[] urls) {
		put(KEY_SERVER_URLS, urls == null ? "" : TextUtils.join(",", urls));
	}

	public boolean getServerUseSSL() {
		// SSL defaults to on until false is stored under KEY_SERVER_USE_SSL; this class has no
		// setter for it.
		return prefs.getBoolean(KEY_SERVER_USE_SSL, true);
	}

	public String getProfileName() {
		return get(KEY_PROFILE_NAME);
	}

	public void setProfileName(String name) {
		put(KEY_PROFILE_NAME, name);
	}

	public String getProfileStatus() {
		return get(KEY_PROFILE_STATUS);
	}

	public void setProfileStatus(String status) {
		put(KEY_PROFILE_STATUS, status);
	}

	public String getCallbackCountryCode() {
		return get(KEY_CALLBACK_COUNTRY_CODE);
	}

	public void setCallbackCountryCode(String countryCode) {
		put(KEY_CALLBACK_COUNTRY_CODE, countryCode);
	}

	public String getCallbackPhoneNumber() {
		return get(KEY_CALLBACK_PHONE_NUMBER);
	}

	public void setCallbackPhoneNumber(String phoneNumber) {
		put(KEY_CALLBACK_PHONE_NUMBER, phoneNumber);
	}

	/**
	 * Concatenated like the user's number, with no separator.
	 */
	public String getCallbackFullNumber() {
		return getCallbackCountryCode() + getCallbackPhoneNumber();
	}

	public long getContactsRefreshIntervalInMillis() {
		return CONTACTS_REFRESH_INTERVAL;
	}

	public boolean getHasCreatedShortcut() {
		return prefs.getBoolean(KEY_HAS_CREATED_SHORTCUT, false);
	}

	public void setHasCreatedShortcut(boolean value) {
		put(KEY_HAS_CREATED_SHORTCUT, value);
	}

	public boolean getHasSubmitClientInfo() {
		return prefs.getBoolean(KEY_HAS_SUBMIT_CLIENT_INFO, false);
	}

	public void setHasSubmitClientInfo(boolean value) {
		put(KEY_HAS_SUBMIT_CLIENT_INFO, value);
	}

	public boolean getUseCallbackAutoAnswer() {
		return prefs.getBoolean(KEY_CALLBACK_AUTO_ANSWER, false);
	}

	public void setUseCallbackAutoAnswer(boolean value) {
		put(KEY_CALLBACK_AUTO_ANSWER, value);
	}

	public boolean getUseCallbackCallinVibrate() {
		// Vibrate and waiting audio default to on; auto answer defaults to off.
		return prefs.getBoolean(KEY_CALLBACK_CALLIN_VIBRATE, true);
	}

	public void setUseCallbackCallinVibrate(boolean value) {
		put(KEY_CALLBACK_CALLIN_VIBRATE, value);
	}

	public boolean getUseCallbackWaitingAudio() {
		return prefs.getBoolean(KEY_CALLBACK_WAITING_AUDIO, true);
	}

	public void setUseCallbackWaitingAudio(boolean value) {
		put(KEY_CALLBACK_WAITING_AUDIO, value);
	}

	public boolean isUserActivated() {
		// False until setUserActivated(true) has been stored.
		return prefs.getBoolean(KEY_USER_ACTIVATED, false);
	}

	public void setUserActivated(boolean value) {
		put(KEY_USER_ACTIVATED, value);
	}
}
