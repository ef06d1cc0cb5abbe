package com.telreno.phone.jobs;

import static com.telreno.phone.Screens.click;
import static com.telreno.phone.Screens.toast;
import static com.telreno.phone.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.Screens;
import com.telreno.phone.TestSupport;
import com.telreno.phone.FakeContactsProvider;
import com.telreno.phone.other.db.CallRecordDao;
import com.telreno.phone.other.db.SmsHistoryDao;
import com.telreno.phone.other.db.model.CallRecord;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Constants.CallMethod;
import com.telreno.phone.other.mainui.Constants.CallRecordType;
import com.telreno.phone.other.mainui.Menu1Activity;
import com.telreno.phone.other.mainui.Menu2Activity;
import com.telreno.phone.other.mainui.Menu3Activity;
import com.telreno.phone.other.mainui.Menu4Activity;
import com.telreno.phone.other.db.CallRecordingDao;
import com.telreno.phone.other.db.SpeedDialContactDao;
import com.telreno.phone.other.db.model.CallRecording;
import com.telreno.phone.other.ui.CallRecordingsActivity;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import com.telreno.phone.other.ui.ChooseContactActivity;
import com.telreno.phone.other.ui.SpeedDialActivity;
import com.telreno.phone.other.widget.SpeedDialWidget;
import com.telreno.phone.other.ui.ContactDetailActivity;
import com.telreno.phone.other.db.model.SmsHistory;
import com.telreno.phone.other.ui.SmsDetailActivity;
import com.telreno.phone.other.ui.SmsHistoryActivity;
import com.telreno.phone.other.util.MD5Util;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.service.SipService;
import com.telreno.phone.ui.SipHome;
import com.telreno.stub.OperatorServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A logged-in user on the main screen, with the web-service and SIP stand-ins running and three
 * contacts on the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {

	static final String USER = "8613800000001";

	OperatorServer server;
	SipService sip;
	SipHome home;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		server = TestSupport.startServer();
		sip = TestSupport.bindSipService();
		FakeContactsProvider.install(new String[] { "1", "Alice", "+86 139 0000 0001" },
				new String[] { "2", "Bob", "+86 139 0000 0002", "6123 4567" },
				new String[] { "3", "Zhang Wei", "+86 139 0000 0003" });
		TestSupport.registerOnServer(server, USER, "secret1");
		WebServiceHelper.loginVerify(USER, "secret1");
		AppSettings settings = AppSettings.getInstance();
		settings.setUserCountryCode("86");
		settings.setUserPhoneNumber("13800000001");
		settings.setUserPass("secret1");
		settings.setUserPhoneId("1000");
		settings.setUserActivated(true);
		TestSupport.saveSipAccount(RuntimeEnvironment.getApplication(), USER, "secret1");
		home = (SipHome) Screens.show(new Intent(RuntimeEnvironment.getApplication(), SipHome.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}


	/** A tab's activity, built directly: the host's TabHost does not start tab activities. */
	<T extends Activity> T tab(Class<T> c) throws Exception {
		return c.cast(Screens.show(new Intent(RuntimeEnvironment.getApplication(), c)));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}


	/** Sends the upload broadcast as More's sync button does, and waits for the stand-in. */
	void uploadPhoneBook() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
				"com.telreno.phone.other.service.ACTION_START_CONTACTS_UPLOAD")
				.putExtra("com.telreno.phone.other.service.KEY_USERNAME", USER)
				.putExtra("com.telreno.phone.other.service.KEY_USERPASS", "secret1")
				.putExtra("com.telreno.phone.other.service.KEY_PHONEID", "1000"));
		TestSupport.waitFor(() -> !server.phonebookUploads.isEmpty());
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
