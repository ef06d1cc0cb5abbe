/*
 * Gives tests shared setup for the app under Robolectric. It clears cached singletons, starts the
 * OperatorServer and points settings at it, and wires the SIP service into bindService. It also
 * pumps the main looper until a condition holds, and creates accounts on the server or in the
 * local account store. resetSingletons should run first in each test, before anything caches a
 * database helper or settings object.
 */
package com.telreno.phone;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.telreno.phone.api.SipProfile;
import com.telreno.phone.api.SipUri;
import com.telreno.phone.db.DBProvider;
import com.telreno.phone.other.util.MD5Util;
import com.telreno.phone.other.ws.WebServiceHelper;

import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.stub.OperatorServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.content.ComponentName;
import android.content.Intent;

import com.telreno.phone.service.SipService;

import java.util.concurrent.Callable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Clears the app's static singletons, so that each Robolectric test starts on its own fresh
 * database and settings.
 */
public class TestSupport {

	/**
	 * Classes whose static fields cache instances. A name that cannot be loaded is skipped, so an
	 * entry missing from the build does no harm.
	 */
	private static final String[] SINGLETONS = {
			"com.telreno.phone.other.db.DatabaseHelper",
			"com.telreno.phone.other.db.CallRecordDao",
			"com.telreno.phone.other.db.CallRecordingDao",
			"com.telreno.phone.other.db.ContactPhoneDao",
			"com.telreno.phone.other.db.CountryCodeDao",
			"com.telreno.phone.other.db.FavoriteContactDao",
			"com.telreno.phone.other.db.SignatureCacheDao",
			"com.telreno.phone.other.db.SmsHistoryDao",
			"com.telreno.phone.other.db.SpeedDialContactDao",
			"com.telreno.phone.other.db.TelrenoContactDao",
			"com.telreno.phone.other.util.CallHelper",
	};

	/**
	 * Starts the web-service stand-in on a free port and points the app's server settings at it,
	 * as the start command does.
	 */
	public static OperatorServer startServer() throws Exception {
		// Port 0 lets the server pick a free port; getPort reports the port the server chose, and
		// that port goes into the stored address.
		OperatorServer server = new OperatorServer(0);
		server.start();
		// Writes the preference file and keys that AppSettings reads, with SSL turned off, and
		// commits synchronously so the app sees them at once.
		RuntimeEnvironment.getApplication().getSharedPreferences("telreno_settings", Context.MODE_PRIVATE).edit()
				.putString(AppSettings.KEY_SERVER_IN_USE, "127.0.0.1:" + server.getPort())
				.putBoolean(AppSettings.KEY_SERVER_USE_SSL, false).commit();
		return server;
	}

	/**
	 * The host's part of binding the SIP stand-in: Robolectric creates no service for
	 * bindService, so the service is built here and its binder handed to the binding intent.
	 */
	public static SipService bindSipService() {
		SipService service = Robolectric.setupService(SipService.class);
		// The binder is registered for an intent with this action and package. The app must bind
		// with that same intent to receive the SIP service built above.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.telreno.phone.service.SipService").setPackage("com.telreno.phone"),
				new ComponentName(RuntimeEnvironment.getApplication(), SipService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper until the condition holds (background tasks finish), at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round idles the looper and then sleeps 10 ms so background threads can post their
		// results. The final idle runs anything those results posted after the condition turned
		// true.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Registers an account on the stand-in with the code it sends, as another phone would. */
	public static void registerOnServer(OperatorServer server, String user, String password) {
		// Follows the sign-up steps in order: get a phone id, request an SMS code, then verify
		// with the MD5 of the code plus the phone id. Example: code 1234 and phone id 1000 hash
		// the string 2234. Both values must parse as ints, or parseInt throws.
		String phoneId = WebServiceHelper.getPhoneId("A").getPhoneId();
		WebServiceHelper.getSMSCode(user, phoneId, "SMS", "en");
		int sum = Integer.parseInt(server.lastCode(user)) + Integer.parseInt(phoneId);
		WebServiceHelper.userVerify(user, password, MD5Util.MD5(String.valueOf(sum)), "86");
	}

	/** Builds and saves a SIP account the way LoginActivity.saveAccount does; returns its id. */
	public static long saveSipAccount(Context context, String user, String password) {
		// An id with no stored row still yields a profile with id -1, as SipAccountTest checks; it
		// serves here as the blank account filled in below.
		SipProfile account = SipProfile.getProfileFromDbId(context, -1, DBProvider.ACCOUNT_FULL_PROJECTION);
		account.wizard = "Expert";
		account.display_name = user;
		account.acc_id = "<sip:" + SipUri.encodeUser(user) + "@sip.provider.example>";
		account.reg_uri = "sip:sip.provider.example";
		account.proxies = new String[] { account.reg_uri };
		account.realm = "*";
		account.username = user;
		account.data = password;
		account.scheme = "Digest";
		account.transport = 3;
		account.allow_via_rewrite = true;
		account.try_clean_registers = 1;
		Uri uri = context.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
		// parseId reads the row id from the last segment of the returned URI, so a failed insert
		// that returns null fails here.
		return ContentUris.parseId(uri);
	}

	public static void resetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> c;
			try {
				c = Class.forName(name);
			} catch (ClassNotFoundException e) {
				continue;
			}
			// Only static, non-final, reference fields are cleared. This drops cached instances
			// while leaving constants and primitive fields untouched, and setAccessible lets
			// private fields be written.
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}
}
