package com.telreno.phone.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telreno.phone.R;
import com.telreno.phone.Screens;
import com.telreno.phone.TestSupport;
import com.telreno.phone.FakeContactsProvider;
import com.telreno.phone.other.mainui.AppSettings;

import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.service.SipService;
import com.telreno.phone.ui.SipHome;
import com.telreno.stub.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * A logged-in user on the main screen, with the web-service and SIP stand-ins running and three
 * contacts on the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {

	/**
	 * Full number the account is registered under: country code 86 followed by the 13800000001
	 * phone number stored in the settings below.
	 */
	static final String USER = "8613800000001";

	OperatorServer server;
	SipService sip;
	SipHome home;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		server = TestSupport.startServer();
		sip = TestSupport.bindSipService();
		// Each row is a contact id, a display name, then its phone numbers. The second contact has
		// two numbers, and the second of them has no + prefix, which tests rely on for the
		// country-code prompts.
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

	/** A contacts page's list, inside its pull-to-refresh view. */
	static ListView contactList(Activity contacts, int page) {
		// The page index picks the ViewPager child: the tests use 0 for app users, 1 for all
		// contacts and 2 for favorites.
		return ((PullToRefreshListView) ((ViewPager) contacts.findViewById(R.id.contactViewPager)).getChildAt(page)
				.findViewById(R.id.listView1)).getRefreshableView();
	}

	/** The contact names a list shows, past its pull-to-refresh header and footer. */
	static List<String> names(ListView list) {
		List<String> names = new java.util.ArrayList<String>();
		// populateItems has the shadow list lay out its rows so getChildAt can reach them. Rows
		// without a contactName view are skipped.
		Shadows.shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.contactName);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
