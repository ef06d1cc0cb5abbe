/*
 * Sends app-wide broadcasts through the application Context held by a singleton created on first
 * use. broadcastEvent maps an EventType to an action: LOGIN sends EVENT_LOGIN with the Parcelable
 * under the "user" extra.
 */
package com.telreno.phone.other.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import junit.framework.Assert;

/**
 * 需要知道在哪些地方通过哪些方式来激活修改事件
 * 
 */
public class EventBroadcastHelper {
	/** 登录状态改变的通知，如果发起登录可以根据登录状态获取结果 */
	public static final String EVENT_LOGIN = "com.telreno.phone.events.login";

	private static EventBroadcastHelper helper;
	private Context context;

	private EventBroadcastHelper() {
	}

	private EventBroadcastHelper(Context context) {
		// Keeps the application context, so the singleton does not hold on to an Activity passed
		// in.
		this.context = context.getApplicationContext();
	}

	/**
	 * The Context is used only on the first call. Later calls return the same instance whatever
	 * they pass.
	 */
	public static synchronized EventBroadcastHelper getInstance(Context context) {
		if (helper == null) {
			helper = new EventBroadcastHelper(context);
		}
		return helper;
	}

	public void broadcastEvent(final EventType eventType, final Parcelable parcelable) {
		Intent intent = new Intent();
		switch (eventType) {
		case LOGIN:
			intent.setAction(EVENT_LOGIN);
			intent.putExtra("user", parcelable);
			break;
		default:
			Assert.fail(String.format("! unknown broadcast type: %d", eventType));
			break;
		}

		context.sendBroadcast(intent);
	}

}
