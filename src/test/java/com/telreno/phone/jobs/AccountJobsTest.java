/*
 * Exercises the account flows end to end through the app's screens under Robolectric: start-up
 * routing and the upgrade offer, sign-up by SMS code and by voice, login, password reset and
 * change, log-out, and the country picker. Each test starts from reset singletons, a fresh
 * OperatorServer and a bound SIP service. It drives screens with Screens and TestSupport, and
 * waits on the main looper for background web calls. The server is stopped after each test.
 */
package com.telreno.phone.jobs;

import static com.telreno.phone.Screens.click;
import static com.telreno.phone.Screens.toast;
import static com.telreno.phone.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.Screens;
import com.telreno.phone.TestSupport;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Menu3Activity;
import com.telreno.phone.other.util.CallHelper;
import com.telreno.phone.service.SipService;
import com.telreno.phone.other.ui.LoginActivity;
import com.telreno.phone.other.ui.RegisterActivity;
import com.telreno.phone.other.ui.ResetPasswordActivity;
import com.telreno.phone.other.ui.ResetPasswordRequestActivity;
import com.telreno.phone.other.ui.SelectCountryActivity;
import com.telreno.phone.other.ui.SmsVerifyActivity;
import com.telreno.phone.other.ui.SoundVerifyActivity;
import com.telreno.phone.other.ui.StartActivity;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.ui.SipHome;
import com.telreno.stub.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlarmManager;

import java.util.List;
import android.app.AlertDialog;

import com.telreno.phone.other.mainui.MoreActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import android.content.Context;

/** The account jobs, driven through the app's own screens against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Per-test OperatorServer, settings singleton and SIP service, all replaced in setUp.
	 */
	private OperatorServer server;
	private AppSettings settings;
	private SipService sip;

	@Before
	public void setUp() throws Exception {
		// The reset must come before AppSettings.getInstance, so settings holds a fresh instance
		// and not one left by an earlier test.
		TestSupport.resetSingletons();
		server = TestSupport.startServer();
		sip = TestSupport.bindSipService();
		settings = AppSettings.getInstance();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private int accountRows() {
		// Counts stored SIP accounts; tests use it to check that login saves exactly one account
		// and log-out removes it.
		return SipProfile.getAllProfiles(RuntimeEnvironment.getApplication(), false).size();
	}

	/** Picks China on the country screen the caller has opened, and hands the choice back. */
	private void chooseChina(Activity caller) throws Exception {
		// The country screen must already have been started by a click on the caller; it is taken
		// as the next started activity.
		Activity countries = Screens.followStarts();
		ListView list = (ListView) countries.findViewById(R.id.listView1);
		// The list fills in the background, so the test waits until more than 200 countries are
		// loaded before filtering.
		TestSupport.waitFor(() -> list.getCount() > 200);
		// Typing chin must narrow the list to the single entry China.
		type(countries, R.id.editText1, "chin");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("China", ((CountryCode) list.getAdapter().getItem(0)).getName());
		Shadows.shadowOf(list).performItemClick(0);
		// Robolectric does not deliver the result by itself, so it is handed back to the caller
		// here.
		Screens.returnResult(caller, countries);
	}

	private Activity launch() throws Exception {
		Activity welcome = Screens.show(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telreno.phone"));
		// Start-up ends either by finishing the welcome screen or by showing a dialog such as the
		// upgrade offer; either one ends the wait.
		TestSupport.waitFor(() -> welcome.isFinishing() || ShadowDialog.getLatestDialog() != null);
		return welcome;
	}

	@Test
	public void startUpGoesToLoginOrHomeAndOffersAnUpgrade() throws Exception {
		// With a country code and number saved but no SIP account, start-up must go to the login
		// screen.
		settings.setUserCountryCode("86");
		settings.setUserPhoneNumber("13800000001");
		launch();
		assertTrue(Screens.followStarts() instanceof LoginActivity);

		// Once an account is stored and the server offers version 5, the next start shows the
		// upgrade dialog with the server's release text.
		TestSupport.saveSipAccount(RuntimeEnvironment.getApplication(), "8613800000001", "secret1");
		server.setLatestVersion(5, "Clearer calls", "http://127.0.0.1/new.apk");
		Activity welcome = launch();
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertEquals("Clearer calls", ((TextView) upgrade.findViewById(R.id.content)).getText().toString());
		// btn_left dismisses the offer without a download, after which start-up goes on to
		// SipHome.
		upgrade.findViewById(R.id.btn_left).performClick();
		TestSupport.waitFor(welcome::isFinishing);
		assertTrue(Screens.followStarts() instanceof SipHome);

		// A download that fails closes its dialog, says so, and the start goes on.
		server.setLatestVersion(5, "Clearer calls", "http://127.0.0.1:" + server.getPort() + "/none.apk");
		Activity again = Screens.show(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telreno.phone"));
		// The wait ends when a new dialog replaces the earlier one, which is the fresh upgrade
		// offer.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != upgrade);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		TestSupport.waitFor(again::isFinishing);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(again.getString(R.string.remote_call_failed), toast());
		assertTrue(Screens.followStarts() instanceof SipHome);
	}

	@Test
	public void registerThroughTheSmsCode() throws Exception {
		// Sign-up begins on the start screen; each next screen is taken from the started intents.
		Activity start = Screens.show(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
		click(start, R.id.registerButton);
		RegisterActivity register = (RegisterActivity) Screens.followStarts();
		click(register, R.id.code);
		chooseChina(register);
		// Submitting with no phone number shows phone_notnull before any web call.
		click(register, R.id.btn_right);
		assertEquals(register.getString(R.string.phone_notnull), toast());
		type(register, R.id.phoneNumberEditText, "13800000001");
		type(register, R.id.passwordEditText, "secret1");
		// Passwords that do not match are caught on the screen with error_pwd_not_same.
		type(register, R.id.repeatPasswordEditText, "secret2");
		click(register, R.id.btn_right);
		assertEquals(register.getString(R.string.error_pwd_not_same), toast());
		type(register, R.id.repeatPasswordEditText, "secret1");
		click(register, R.id.agreeCheckbox);
		click(register, R.id.btn_right);

		SmsVerifyActivity verify = (SmsVerifyActivity) Screens.followStarts();
		// The server records the sent code under the full number: country code 86 followed by the
		// local number.
		TestSupport.waitFor(() -> server.lastCode("8613800000001") != null);
		// A wrong code is rejected, and the web-service message verification_incorrect appears as
		// a toast.
		type(verify, R.id.editText1, "1");
		click(verify, R.id.btn_right);
		TestSupport.waitFor(() -> toast() != null && toast().equals(verify.getString(R.string.ws_message_verification_incorrect)));
		type(verify, R.id.editText1, server.lastCode("8613800000001"));
		click(verify, R.id.btn_right);
		TestSupport.waitFor(verify::isFinishing);
		// The verify screen's result goes back to the register screen, which then completes
		// sign-up and opens SipHome.
		Screens.returnResult(register, verify);
		// The phonebook upload runs in the background after sign-up, so the test waits for the
		// server to record it.
		TestSupport.waitFor(() -> !server.phonebookUploads.isEmpty());

		assertTrue(Screens.followStarts() instanceof SipHome);
		assertEquals(1, accountRows());
		assertEquals("13800000001", settings.getUserPhoneNumber());
		assertEquals("86", settings.getUserCountryCode());
		assertEquals("secret1", settings.getUserPass());
		assertEquals("8613800000001", server.phonebookUploads.get(0));
		AlarmManager alarms = (AlarmManager) register.getSystemService(Context.ALARM_SERVICE);
		// Sign-up must also leave an alarm scheduled.
		assertNotNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void voiceVerificationStartedWithItsExtras() throws Exception {
		// A phone id is fetched from the server and saved before the voice screen starts.
		settings.setUserPhoneId(WebServiceHelper.getPhoneId("A").getPhoneId());
		// The extras are passed under these literal key strings, and the voice screen reads them
		// to know whom to verify.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SoundVerifyActivity.class)
				.putExtra("SoundVerifyActivity.KEY_COUNTRY_CODE", "86")
				.putExtra("SoundVerifyActivity.KEY_PHONE_NUMBER", "13800000002")
				.putExtra("SoundVerifyActivity.KEY_PASSWORD", "secret2");
		Activity verify = Screens.show(intent);
		TestSupport.waitFor(() -> server.lastCode("8613800000002") != null);
		type(verify, R.id.editText1, server.lastCode("8613800000002"));
		click(verify, R.id.btn_right);
		TestSupport.waitFor(verify::isFinishing);
		// A correct code must create the account on the server and also store one local SIP
		// account.
		assertTrue(server.hasAccount("8613800000002"));
		assertEquals(1, accountRows());
	}

	@Test
	public void logInWrongThenRightThenByItself() throws Exception {
		// The account is created on the server directly, so the login screen has credentials to
		// match.
		TestSupport.registerOnServer(server, "8613800000001", "secret1");
		Activity login = Screens.show(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		click(login, R.id.countryCodeLayout);
		chooseChina(login);
		assertEquals("86", ((TextView) login.findViewById(R.id.countryCodeTextView)).getText().toString());

		type(login, R.id.phoneNumberEditText, "13800000001");
		type(login, R.id.userPassEditText, "wrong");
		click(login, R.id.loginButton);
		// A wrong password shows the incorrect_username_password tip and stores no account.
		TestSupport.waitFor(() -> ((TextView) login.findViewById(R.id.tipsTextView)).getText().toString()
				.equals(login.getString(R.string.ws_message_incorrect_username_password)));
		assertEquals(0, accountRows());

		type(login, R.id.userPassEditText, "secret1");
		click(login, R.id.loginButton);
		TestSupport.waitFor(login::isFinishing);
		SipHome home = (SipHome) Screens.followStarts();
		assertEquals(1, accountRows());

		// The app is closed without a log-out and started again: SipHome's destroy keeps the account,
		// so the start goes straight back to the main screen.
		home.finish();
		// finish alone does not destroy an activity under Robolectric, so onDestroy is called
		// directly to check that it keeps the account.
		new Instrumentation().callActivityOnDestroy(home);
		assertEquals(1, accountRows());
		Activity welcome = launch();
		TestSupport.waitFor(welcome::isFinishing);
		assertTrue(Screens.followStarts() instanceof SipHome);
		assertEquals(1, accountRows());

		Activity keypad = Screens.show(new Intent(RuntimeEnvironment.getApplication(), Menu3Activity.class));
		// The voip call goes through CallHelper, so the test waits until CallHelper holds the SIP
		// service before dialing.
		TestSupport.waitFor(() -> ReflectionHelpers.getField(CallHelper.getInstance(keypad), "sipService") != null);
		type(keypad, R.id.phoneNumberEditText, "412345678");
		click(keypad, R.id.voipButton);
		TestSupport.waitFor(() -> !sip.placedCalls.isEmpty());
		// The dialed 412345678 becomes the SIP user 000186412345678, with 0001 and the saved
		// country code 86 placed before the number, at the account's domain.
		assertEquals("sip:000186412345678@sip.provider.example", sip.placedCalls.get(0));
	}

	@Test
	public void forgotPasswordResetsIt() throws Exception {
		TestSupport.registerOnServer(server, "8613800000001", "secret1");
		Activity login = Screens.show(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		// The country code is typed straight into its text view instead of going through the
		// picker.
		type(login, R.id.countryCodeTextView, "86");
		type(login, R.id.phoneNumberEditText, "13800000001");
		click(login, R.id.forgotPasswordButton);
		ResetPasswordRequestActivity request = (ResetPasswordRequestActivity) Screens.followStarts();
		click(request, R.id.btn_right);
		TestSupport.waitFor(() -> server.lastCode("8613800000001") != null);
		// The reset screen opens only after the code has been sent.
		ResetPasswordActivity reset = (ResetPasswordActivity) Screens.followStarts();
		type(reset, R.id.verifyCodeEditText, server.lastCode("8613800000001"));
		type(reset, R.id.newPasswordEditText, "short");
		type(reset, R.id.confirmPasswordEditText, "short");
		click(reset, R.id.btn_right);
		// A five-character password fails the length check with error_pwd_length.
		assertEquals(reset.getString(R.string.error_pwd_length), toast());
		type(reset, R.id.newPasswordEditText, "newsecret");
		type(reset, R.id.confirmPasswordEditText, "newsecret");
		click(reset, R.id.btn_right);
		TestSupport.waitFor(reset::isFinishing);
		// Results are handed back in the reverse order of the screens opened: reset to request,
		// then request to login, which then shows the phone number.
		Screens.returnResult(request, reset);
		Screens.returnResult(login, request);
		assertEquals("13800000001", ((TextView) login.findViewById(R.id.phoneNumberEditText)).getText().toString());

		type(login, R.id.userPassEditText, "newsecret");
		click(login, R.id.loginButton);
		TestSupport.waitFor(login::isFinishing);
		assertTrue(Screens.followStarts() instanceof SipHome);
	}

	@Test
	public void countryListShowsItsSectionsAndTheSideIndexMovesIt() throws Exception {
		// Marking Japan as last used puts it first in the list, in the top-hits group.
		com.telreno.phone.other.db.CountryCodeDao dao = com.telreno.phone.other.db.CountryCodeDao
				.getInstance(RuntimeEnvironment.getApplication());
		dao.updateLastUsed(dao.getByIso("jp", com.telreno.phone.other.mainui.Constants.Language.ENGLISH).getId());
		Activity countries = Screens.show(new Intent(RuntimeEnvironment.getApplication(), SelectCountryActivity.class));
		ListView list = (ListView) countries.findViewById(R.id.listView1);
		TestSupport.waitFor(() -> list.getCount() > 200);
		assertEquals("Japan", ((CountryCode) list.getAdapter().getItem(0)).getName());
		List<String> shown = Screens.texts(countries);
		assertTrue(shown.contains(countries.getString(R.string.top_hit_country_code_group)));
		assertTrue(shown.contains(countries.getString(R.string.shortcut_country_code_group)));
		android.view.View sideBar = countries.findViewById(R.id.sideBar);
		// y is height × 3.5 / 27, the middle of the fourth of 27 equal cells; for a 540 px bar
		// that is 70 px.
		float y = sideBar.getHeight() * 3.5f / 27; // the fourth letter, C
		long now = SystemClock.uptimeMillis();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		int position = list.getSelectedItemPosition();
		// The selection must land on the first C country: it starts with C and the item before it
		// does not.
		assertTrue(((CountryCode) list.getAdapter().getItem(position)).getName().startsWith("C"));
		assertTrue(!((CountryCode) list.getAdapter().getItem(position - 1)).getName().startsWith("C"));
	}

	/** Logs in through the login screen, as the user would, and shows the home screen. */
	private SipHome logIn(String user, String password) throws Exception {
		settings.setUserCountryCode("86");
		// substring(2) drops the country code: 8613800000001 becomes 13800000001. The login screen
		// then signs in with the saved values on its own, with no typing.
		settings.setUserPhoneNumber(user.substring(2));
		settings.setUserPass(password);
		Activity login = Screens.show(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		TestSupport.waitFor(login::isFinishing);
		return (SipHome) Screens.followStarts();
	}

	@Test
	public void changePasswordFromMore() throws Exception {
		TestSupport.registerOnServer(server, "8613800000001", "secret1");
		logIn("8613800000001", "secret1");
		Activity more = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
		click(more, R.id.changePasswordButton);
		Activity change = Screens.followStarts();
		type(change, R.id.oldPasswordEditText, "wrong1");
		type(change, R.id.newPasswordEditText, "secret9");
		type(change, R.id.newPasswordConfirmEditText, "secret9");
		click(change, R.id.confirmButton);
		// A wrong old password gives the old_password_incorrect toast, and the screen stays open.
		TestSupport.waitFor(() -> change.getString(R.string.ws_message_old_password_incorrect).equals(toast()));
		type(change, R.id.oldPasswordEditText, "secret1");
		click(change, R.id.confirmButton);
		TestSupport.waitFor(change::isFinishing);
		// A successful change sends the user back to the login screen to sign in with the new
		// password.
		Activity login = Screens.followStarts();
		assertTrue(login instanceof LoginActivity);
		// Waits until no dialog is showing on the login screen before typing into it.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		type(login, R.id.userPassEditText, "secret9");
		click(login, R.id.loginButton);
		TestSupport.waitFor(login::isFinishing);
		assertTrue(Screens.followStarts() instanceof SipHome);
		assertEquals("secret9", settings.getUserPass());
	}

	@Test
	public void logOutFromMore() throws Exception {
		TestSupport.registerOnServer(server, "8613800000001", "secret1");
		logIn("8613800000001", "secret1");
		settings.setProfileName("Lei");
		settings.setProfileStatus("Busy");
		Activity more = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
		click(more, R.id.logoutButton);
		// The confirmation is clicked only if a dialog appeared, so the test holds whether or not
		// log-out asks first.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		if (confirm != null) {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Idling the main looper runs the log-out work posted by the click.
		ShadowLooper.idleMainLooper();
		// Log-out removes the account and clears the password, the activation flag and the profile
		// texts, which read back as empty strings.
		assertEquals(0, accountRows());
		assertEquals("", settings.getUserPass());
		assertFalse(settings.isUserActivated());
		assertEquals("", settings.getProfileName());
		assertEquals("", settings.getProfileStatus());
	}
}
