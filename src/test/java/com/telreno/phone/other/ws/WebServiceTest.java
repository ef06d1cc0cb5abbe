/*
 * Each test starts a local OperatorServer and stops it afterwards. Most first register accounts
 * through the same SMS-code exchange a new user goes through. code reduces any response to its
 * return code, so the assertions read as the numbers the server answered. The tests cover login
 * and password change or reset, balances, SMS and callback requests, phonebook upload and
 * download, upgrade checks, card recharge, and failover between server addresses.
 */
package com.telreno.phone.other.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telreno.phone.TestSupport;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.util.MD5Util;
import com.telreno.phone.other.ws.response.BaseResponse;
import com.telreno.phone.other.ws.response.PbkDownloadAccountResponse;
import com.telreno.phone.other.ws.response.PbkPostPhonebooksRequest;
import com.telreno.stub.OperatorServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web-service client against the operator stand-in, as the app's screens call it. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private OperatorServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private int code(BaseResponse response) {
		return WebServiceHelper.parseWebServiceResult(response, context).getReturnCode();
	}

	/**
	 * getPhoneId hands out a numeric phone id and getSMSCode makes the server issue a code. The
	 * verification hash is MD5 of the code plus the phone id, as decimal text. For a code of 1234
	 * and phone id 10 that is MD5("1244"). The hash of one more is refused with -22, and then the
	 * right hash is accepted with 0.
	 */
	private void register(String user, String password) {
		String phoneId = WebServiceHelper.getPhoneId("A").getPhoneId();
		assertEquals(0, code(WebServiceHelper.getSMSCode(user, phoneId, "SMS", "en")));
		int sum = Integer.parseInt(server.lastCode(user)) + Integer.parseInt(phoneId);
		assertEquals(-22, code(WebServiceHelper.userVerify(user, password, MD5Util.MD5(String.valueOf(sum + 1)), "86")));
		assertEquals(0, code(WebServiceHelper.userVerify(user, password, MD5Util.MD5(String.valueOf(sum)), "86")));
	}

	@Test
	public void registrationLoginAndPasswords() {
		register("8613800000001", "secret1");
		// An unknown number gets -14 and a wrong password -1. A registered user reads offline
		// until a login succeeds, then online.
		assertEquals(-14, code(WebServiceHelper.loginVerify("8613800000009", "secret1")));
		assertEquals(-1, code(WebServiceHelper.loginVerify("8613800000001", "wrong")));
		assertEquals("offline", WebServiceHelper.getRegState("8613800000001").getState());
		assertEquals(0, code(WebServiceHelper.loginVerify("8613800000001", "secret1")));
		assertEquals("online", WebServiceHelper.getRegState("8613800000001").getState());

		// Changing the password needs the current one, or the answer is -19. A reset needs the
		// code the server issued on resetPasswordRequest; "0" is refused with -22. After the
		// reset, the new password logs in.
		assertEquals(-19, code(WebServiceHelper.updatePassword("8613800000001", "wrong", "secret2")));
		assertEquals(0, code(WebServiceHelper.updatePassword("8613800000001", "secret1", "secret2")));
		assertEquals(0, code(WebServiceHelper.resetPasswordRequest("8613800000001")));
		assertEquals(-22, code(WebServiceHelper.resetPassword("8613800000001", "0", "secret3")));
		assertEquals(0, code(WebServiceHelper.resetPassword("8613800000001", server.lastCode("8613800000001"), "secret3")));
		assertEquals(0, code(WebServiceHelper.loginVerify("8613800000001", "secret3")));
	}

	@Test
	public void accountServices() {
		register("8613800000001", "secret1");
		register("8613800000002", "secret2");
		// A new account starts at 0.00, and its fun balance may come back null or empty.
		assertEquals("0.00", WebServiceHelper.selectUserBalance("8613800000001", "secret1").getUserBalance());
		assertTrue(WebServiceHelper.selectFunBalance("8613800000001").getFun() == null
				|| WebServiceHelper.selectFunBalance("8613800000001").getFun().isEmpty());

		// Two comma-separated recipients count as two successes and reach the server as two
		// messages.
		assertEquals(2, WebServiceHelper.sendSMS("8613800000001", "secret1", "8613900000000,8613900000001", "hi", 2)
				.getSuccess());
		assertEquals(2, server.sentSms.size());
		// backCall adds an entry to the server's callback log whose field 2 is the callee.
		assertEquals(0, code(WebServiceHelper.backCall("8613800000001", "secret1", "1000", "8613800000001", "8613900000000")));
		assertEquals("8613900000000", server.callbacks.get(0)[2]);

		// Two entries are uploaded. One holds the second registered user's number and an
		// unregistered one; the other holds only the unregistered number. The download returns
		// just entry 5, with its phone mapped to account 8613800000002, so entries with no
		// registered number are dropped.
		PbkDownloadAccountResponse.Phone friend = new PbkDownloadAccountResponse.Phone();
		friend.setCountryCode("86");
		friend.setPhone("13800000002");
		PbkDownloadAccountResponse.Phone stranger = new PbkDownloadAccountResponse.Phone();
		stranger.setCountryCode("86");
		stranger.setPhone("13700000000");
		PbkDownloadAccountResponse.Entry entry = new PbkDownloadAccountResponse.Entry();
		entry.setId(5);
		entry.setDisplayName("Friend");
		entry.setPhoneList(Arrays.asList(friend, stranger));
		PbkDownloadAccountResponse.Entry other = new PbkDownloadAccountResponse.Entry();
		other.setId(6);
		other.setDisplayName("Stranger");
		other.setPhoneList(Collections.singletonList(stranger));
		assertEquals(0, code(WebServiceHelper.pbkPostPhonebooks(
				new PbkPostPhonebooksRequest("8613800000001", "secret1", "1000", Arrays.asList(entry, other)))));
		PbkDownloadAccountResponse users = WebServiceHelper.pbkDownloadAccount("8613800000001", "secret1", "1000");
		assertEquals(1, users.getEntryList().size());
		assertEquals(5, users.getEntryList().get(0).getId());
		assertEquals("8613800000002", users.getEntryList().get(0).getPhoneList().get(0).getTelrenoAccount());
		assertEquals(1, WebServiceHelper.pbkGetOnlineAccount("8613800000001", "secret1", 5, "1000").getPhoneList().size());

		// With no newer version published, the upgrade check answers -20. Once setLatestVersion
		// publishes version 2, the same call returns its description.
		assertEquals(-20, code(WebServiceHelper.upgrade("15", "1", "en", "telreno")));
		server.setLatestVersion(2, "Faster calls", "http://127.0.0.1/new.apk");
		assertEquals("Faster calls", WebServiceHelper.upgrade("15", "1", "en", "telreno").getSoftDescription());
	}

	@Test
	public void paymentIsRefusedUntilMarkedPaid() {
		register("8613800000001", "secret1");
		// Recharge is refused with -15 until the card and password pair is marked paid. The first
		// recharge then brings the balance to 10.00, and reusing the same card is refused again.
		assertEquals(-15, code(WebServiceHelper.rechargeCallingCard("8613800000001", "card1", "pass1", "8613800000001")));
		server.markPaid("card1/pass1", "10");
		assertEquals("10.00", WebServiceHelper.rechargeCallingCard("8613800000001", "card1", "pass1", "8613800000001")
				.getUserBalance());
		assertEquals(-15, code(WebServiceHelper.rechargeCallingCard("8613800000001", "card1", "pass1", "8613800000001")));
	}

	@Test
	public void aServerThatIsDownFailsOverToTheNextAddress() {
		// The working address is kept before the preference is overwritten with port 1 on
		// localhost, so the first request fails with 9999. Once the working address is the only
		// server URL, the next request moves off the failed one and gets a non-empty phone id.
		String working = AppSettings.getInstance().getServerInUse();
		context.getSharedPreferences("telreno_settings", Context.MODE_PRIVATE).edit()
				.putString(AppSettings.KEY_SERVER_IN_USE, "127.0.0.1:1").commit();
		assertEquals(9999, code(WebServiceHelper.getPhoneId("A")));
		AppSettings.getInstance().setServerUrls(new String[] { working });
		assertNotNull(WebServiceHelper.getPhoneId("A").getPhoneId());
		assertFalse(WebServiceHelper.getPhoneId("A").getPhoneId().isEmpty());
	}
}
