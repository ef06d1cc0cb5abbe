/*
 * Collects device, SIM, network and display details, mostly as thin static reads of
 * TelephonyManager, Build and DisplayMetrics. Screen width and heights are also cached in static
 * fields that start at zero, and callers fill them through the setters before checkScreenSize
 * gives a meaningful answer. Several methods return fixed fallback strings when a value is null or
 * a lookup fails. fetch_version_info creates an instance to call run, which starts a process and
 * returns its combined output as text.
 */
package com.telreno.phone.other.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AndroidInfoUtil {

	private TelephonyManager manager;
	/**
	 * The cached sizes are separate from the Context-based getters of the same names, and their
	 * zero defaults make checkScreenSize return false until they are set.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	/**
	 * A separate cached height with its own setter and getter, not used by checkScreenSize.
	 */
	private static int screenHeight1 = 0;
	
	public static void setScreenHeight1(int screenHeight1) {
		AndroidInfoUtil.screenHeight1 = screenHeight1;
	}

	/**
	 * 获取sim卡id
	 */
	public static String getSimSerialNumber(TelephonyManager tm) {
		// Falls back to "no_sim_cardno" when the serial is null; the getter is called twice, once
		// to test the value and once to read it.
		return tm.getSimSerialNumber() != null ? tm.getSimSerialNumber().toString() : "no_sim_cardno";
	}
	/**
	 * @return 获取国家编号
	 */
	public static String getSimCountryIso(TelephonyManager tm) {
		return tm.getSimCountryIso();
	}
	
	/**
	 * @return 获取网络类型
	 */
	public static String getSimNetworkType(TelephonyManager tm) {
		int type = tm.getNetworkType();
		String networkType = "";
		// Only the listed codes are mapped: GPRS, EDGE and CDMA give 2G, UMTS, EVDO_A and HSDPA
		// give 3G, and LTE gives 4G. Every other code, including unknown, falls to "wifi".
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkType = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkType = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			networkType = "4G";
			break;
		default:
			networkType = "wifi";
			break;
		}
		return networkType;
	}
	
	public static String getImei(TelephonyManager tm){
		return "";
	}
	
	public static String getImsi(TelephonyManager tm){
		return "";
	}

	public static int getScreenHeight1() {
		return screenHeight1;
	}
	public static int getScreenWidth() {
		return screenWidth;
	}
	public static void setScreenWidth(int screenWidth) {
		AndroidInfoUtil.screenWidth = screenWidth;
	}
	public static int getScreenHeight() {
		return screenHeight;
	}
	public static void setScreenHeight(int screenHeight) {
		AndroidInfoUtil.screenHeight = screenHeight;
	}

	public static boolean checkScreenSize() {
		boolean CheckScreenSize = true;
		// The minimum is 320 by 480 pixels, so 320x480 passes, while 320x479, 319x800 and the
		// unset 0x0 fail.
		if (getScreenWidth() < 320 || getScreenHeight() < 480) {
			CheckScreenSize = false;
		}
		return CheckScreenSize;
	}
	

	/**
	 * Runs cmd in workdirectory with stderr merged into stdout and reads until end of stream. With
	 * a null workdirectory nothing is started and "" is returned, and any exception is printed
	 * before the text read so far is returned.
	 */
	public synchronized String run(String[] cmd, String workdirectory) throws IOException {
		String result = "";
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd);
			InputStream in = null;
			if (workdirectory != null) {
				builder.directory(new File(workdirectory));
				builder.redirectErrorStream(true);
				Process process = builder.start();
				in = process.getInputStream();
				byte[] re = new byte[1024];
				int len;
				while ((len = in.read(re)) != -1) {
					// Each chunk of up to 1024 bytes is decoded with the platform default charset
					// and appended.
					result = result + new String(re, 0, len);
				}
			}
			if (in != null){
				in.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the live display size on each call, unlike the cached static getters that share the
	 * name.
	 */
	public static int getScreenWidth(Context context) {
		WindowManager mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		return mScreenWidth;
	}

	public static int getScreenHeight(Context context) {
		WindowManager mWindowManager = (WindowManager) context.
				getSystemService(Context.WINDOW_SERVICE);
		int mScreenHeigth = mWindowManager.getDefaultDisplay().getHeight();
		return mScreenHeigth;
	}

	public static float getxdpi(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		float xdpi = dm.xdpi;
		return xdpi;
	}

	public static float getydpi(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		float ydpi = dm.ydpi;
		return ydpi;
	}

	public static float getDensity(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		float density = dm.density;
		return density;
	}

	/**
	 * 获取手机信息(IMEI)
	 */
	public static String getPhoneInfo(Context con) {
		// The fallback is returned only when the lookup throws; if getDeviceId itself returns
		// null, null is returned.
		String imei = "padinfonoimei";
		try {
			TelephonyManager mTm = (TelephonyManager) con
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = mTm.getDeviceId();
		} catch (Exception e) {
		}
		return imei;
	}

	/**
	 * 获取sdk版本
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			// Build.VERSION.SDK is a string, and a value that does not parse yields 0.
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return version;
	}

	/**
	 * 获取系统版本号
	 */
	public static String getAndroidOsVersion() {
		String version = "2.1";
		try {
			version = android.os.Build.VERSION.RELEASE;
		} catch (NumberFormatException e) {
		}
		return version;
	}

	/**
	 * 获取当前制造商名称
	 */
	public static String getManufacturerName() {
		return android.os.Build.MANUFACTURER;
	}

	/**
	 * 获取手机型号
	 */
	public static String getModelName() {
		return android.os.Build.MODEL;
	}

	/**
	 * getProductName
	 */
	public static String getProductName() {
		return android.os.Build.PRODUCT;
	}

	/**
	 * 获取deviceID(IMEI)、软件版本、MCC和MNC
	 */
	public static String fetch_tel_status(Context cx) {
		TelephonyManager tm = (TelephonyManager) cx.getSystemService(Context.TELEPHONY_SERVICE);
		// The output starts with a space and each field is followed by one, so all fields run
		// together on a single line.
		String str = " ";
		str += "DeviceId(IMEI) = " + tm.getDeviceId() + " ";
		str += "DeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion() + " ";
		/* MCC: Mobile Country Code */
		int mcc = cx.getResources().getConfiguration().mcc;
		/* MNC: Mobile Network Code */
		int mnc = cx.getResources().getConfiguration().mnc;
		// MCC and MNC come from the resource configuration rather than from the TelephonyManager,
		// and they are 0 when the configuration defines none.
		str += "IMSI MCC (Mobile Country Code): " + String.valueOf(mcc) + " ";
		str += "IMSI MNC (Mobile Network Code): " + String.valueOf(mnc) + " ";
		return str;
	}

	/**
	 * 获取系统信息
	 */
	public static String fetch_version_info() {
		String result = null;
		AndroidInfoUtil cmdexe = new AndroidInfoUtil();
		try {
			String[] args = { "/system/bin/cat", "/proc/version" };
			// run catches its own failures and returns "" or partial output, so the result here is
			// a string rather than null.
			result = cmdexe.run(args, "system/bin/");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static String getDisplayMetrics(Context cx) {
		String str = "";
		DisplayMetrics dm = new DisplayMetrics();
		// Uses the application context's metrics; the locals shadow the static cache fields and
		// leave them unchanged.
		dm = cx.getApplicationContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float density = dm.density;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		str += ("The absolute width: " + String.valueOf(screenWidth) + "pixels ");
		str += ("The absolute heightin: " + String.valueOf(screenHeight) + "pixels ");
		str += ("The logical density of the display. : " + String.valueOf(density) + " ");
		str += ("X dimension : " + String.valueOf(xdpi) + "pixels per inch ");
		str += ("Y dimension : " + String.valueOf(ydpi) + "pixels per inch ");
		return str;
	}
}
