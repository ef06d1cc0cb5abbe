package com.telreno.phone;

import android.content.Context;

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
		OperatorServer server = new OperatorServer(0);
		server.start();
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
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.telreno.phone.service.SipService").setPackage("com.telreno.phone"),
				new ComponentName(RuntimeEnvironment.getApplication(), SipService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper until the condition holds (background tasks finish), at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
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

	public static void resetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> c;
			try {
				c = Class.forName(name);
			} catch (ClassNotFoundException e) {
				continue;
			}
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
