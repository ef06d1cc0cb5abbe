/*
 * Drives CallHelper against a local OperatorServer and a bound SipService for the three call
 * methods: VoIP, free call and callback. setUp resets the singletons, starts the server, stores
 * the caller's number and password, binds the SIP service and waits until the helper holds its
 * service. Each test calls makeCall with a listener that records its callbacks in heard, then
 * polls until the run is reported sent or failed. It then checks the SIP addresses dialled, the
 * call records stored and, for a callback, the server's log and the screens opened.
 */
package com.telreno.phone.other.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.telreno.phone.R;
import com.telreno.phone.TestSupport;
import com.telreno.phone.other.db.CallRecordDao;
import com.telreno.phone.other.db.model.CallRecord;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Constants.CallMethod;
import com.telreno.phone.other.ui.CallBackSettingActivity;
import com.telreno.phone.other.ui.CallBackWaitingActivity;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.service.SipService;
import com.telreno.stub.OperatorServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {

	private OperatorServer server;
	private SipService sip;
	private Activity activity;
	private CallHelper helper;
	/**
	 * Callback names are appended as tokens ending in ';', so a whole run compares as one string
	 * such as "prepare;sent;". The buffer is cleared between runs within a test.
	 */
	private final StringBuilder heard = new StringBuilder();

	private final CallHelper.CallListener listener = new CallHelper.CallListener() {
		public void onPrepare() {
			heard.append("prepare;");
		}

		public void onNetworkError() {
			heard.append("network;");
		}

		public void onRequestSent() {
			heard.append("sent;");
		}

		public void onError() {
			heard.append("error;");
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		server = TestSupport.startServer();
		AppSettings.getInstance().setUserCountryCode("86");
		AppSettings.getInstance().setUserPhoneNumber("13800000001");
		AppSettings.getInstance().setUserPass("secret1");
		sip = TestSupport.bindSipService();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper = CallHelper.getInstance(activity);
		helper.bindService();
		// bindService connects asynchronously, so setUp polls the private sipService field and the
		// tests start only once the helper holds the connection.
		TestSupport.waitFor(() -> ReflectionHelpers.getField(helper, "sipService") != null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * makeCall reports through the listener rather than by returning, and either sent or error
	 * ends a run. Waiting on both keeps a failing call from hanging the poll.
	 */
	private boolean heardEnd() {
		return heard.indexOf("sent;") >= 0 || heard.indexOf("error;") >= 0;
	}

	@Test
	public void aVoipCallNeedsAStoredAccount() throws Exception {
		// No SIP account is saved yet, so the call gets as far as prepare, then fails and nothing
		// is dialled.
		helper.makeCall(CallMethod.SIP_CALL, "86", "13900000000", listener);
		TestSupport.waitFor(this::heardEnd);
		assertEquals("prepare;error;", heard.toString());
		assertTrue(sip.placedCalls.isEmpty());

		// Once an account is saved, the same call is dialled and a call record with the SIP method
		// is written.
		TestSupport.saveSipAccount(activity, "8613800000001", "secret1");
		heard.setLength(0);
		helper.makeCall(CallMethod.SIP_CALL, "86", "13900000000", listener);
		TestSupport.waitFor(this::heardEnd);
		assertEquals("prepare;sent;", heard.toString());
		// The dialled URI puts a prefix before the full number 8613900000000. A free call uses a
		// different prefix, as the next test expects.
		assertEquals("sip:00018613900000000@sip.provider.example", sip.placedCalls.get(0));
		List<CallRecord> records = CallRecordDao.getInstance(activity).getAll();
		assertEquals(1, records.size());
		assertEquals(CallMethod.SIP_CALL, CallMethod.parse(records.get(0).getCallMethod()));
	}

	@Test
	public void aFreeCallReachesOnlyAnOnlineUser() throws Exception {
		TestSupport.saveSipAccount(activity, "8613800000001", "secret1");
		// The callee is registered but not logged in, so the helper refuses the free call with the
		// not-online toast and dials nothing.
		TestSupport.registerOnServer(server, "8613900000000", "friend1");
		helper.makeCall(CallMethod.FREE_CALL, "86", "13900000000", listener);
		TestSupport.waitFor(this::heardEnd);
		assertEquals("prepare;error;", heard.toString());
		assertEquals(activity.getString(R.string.user_not_online_message), ShadowToast.getTextOfLatestToast());
		assertTrue(sip.placedCalls.isEmpty());

		// After the callee logs in, the server sees them online and the same free call is dialled.
		WebServiceHelper.loginVerify("8613900000000", "friend1");
		heard.setLength(0);
		helper.makeCall(CallMethod.FREE_CALL, "86", "13900000000", listener);
		TestSupport.waitFor(this::heardEnd);
		assertEquals("sip:00028613900000000@sip.provider.example", sip.placedCalls.get(0));
	}

	@Test
	public void aCallbackReachesTheServerAndOpensTheWaitingScreen() throws Exception {
		// A callback needs the caller registered on the server. The number to ring back comes from
		// the callback settings, not from the caller's own number.
		TestSupport.registerOnServer(server, "8613800000001", "secret1");
		AppSettings.getInstance().setCallbackCountryCode("852");
		AppSettings.getInstance().setCallbackPhoneNumber("61234567");
		helper.makeCall(CallMethod.CALL_BACK, "86", "13900000000", listener);
		TestSupport.waitFor(this::heardEnd);
		assertEquals("prepare;sent;", heard.toString());
		// The server's log entry holds the callback number, 852 joined to 61234567, in field 1 and
		// the callee's full number in field 2.
		assertEquals("85261234567", server.callbacks.get(0)[1]);
		assertEquals("8613900000000", server.callbacks.get(0)[2]);
		assertEquals(CallMethod.CALL_BACK,
				CallMethod.parse(CallRecordDao.getInstance(activity).getAll().get(0).getCallMethod()));
		// A successful callback starts CallBackWaitingActivity. That same intent is reused below
		// to build the waiting screen.
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(CallBackWaitingActivity.class.getName(), started.getComponent().getClassName());

		// Ticking these boxes on the settings screen stores the auto-answer and vibrate choices
		// that the waiting screen reads when it is created.
		CallBackSettingActivity settings = Robolectric.buildActivity(CallBackSettingActivity.class).setup().get();
		((CheckBox) settings.findViewById(R.id.autoAnswerButton)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.callinVibrateButton)).setChecked(true);
		// Robolectric's media player needs media info for a data source before it can play, so an
		// empty one is given for every source.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		CallBackWaitingActivity waiting = Robolectric.buildActivity(CallBackWaitingActivity.class, started).setup()
				.get();
		assertTrue((Boolean) ReflectionHelpers.getField(waiting, "useCallbackAutoAnswer"));
		// The waiting music is on as the settings give it, and plays until the callback rings.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(waiting, "mediaPlayer")).isPlaying());
		assertTrue((Boolean) ReflectionHelpers.getField(waiting, "useCallbackCallinVibrate"));
		// The callback rings: the phone vibrates on and off until it is answered.
		Shadows.shadowOf((TelephonyManager) waiting.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "85261234567");
		ShadowVibrator vibrator = Shadows.shadowOf((Vibrator) waiting.getSystemService(Context.VIBRATOR_SERVICE));
		// A repeat index of 0 loops the vibration pattern from its start until it is cancelled.
		// The entry at index 1, which Android reads as the first vibrate span, is 1000 ms.
		assertEquals(0, vibrator.getRepeat());
		assertEquals(1000, vibrator.getPattern()[1]);
	}
}
