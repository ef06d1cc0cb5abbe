package com.telreno.phone.jobs;

import static com.telreno.phone.Screens.click;
import static com.telreno.phone.Screens.toast;
import static com.telreno.phone.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telreno.phone.FakeContactsProvider;
import com.telreno.phone.R;
import com.telreno.phone.Screens;
import com.telreno.phone.TestSupport;
import com.telreno.phone.other.db.CallRecordDao;
import com.telreno.phone.other.db.SmsHistoryDao;
import com.telreno.phone.other.db.model.CallRecord;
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
import com.telreno.phone.other.ws.WebServiceHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen and its tabs, against the web-service and SIP stand-ins. */
public class MainScreenJobsTest extends HomeTestBase {

	@Test
	public void radioButtonsSelectTabsAndHandOnNumbers() throws Exception {
		assertEquals("键盘", home.getTabHost().getCurrentTabTag());
		int[] radios = { R.id.RadioButton1, R.id.RadioButton2, R.id.RadioButton3, R.id.RadioButton4, R.id.RadioButton5 };
		// The five radio buttons map in order to tab indices 0 to 4.
		for (int i = 0; i < radios.length; i++) {
			home.findViewById(radios[i]).performClick();
			assertEquals(i, home.getTabHost().getCurrentTab());
		}
		// The tab activities are created before the hand-offs so they exist to receive the country
		// code, number and recipient.
		Menu3Activity keypad = tab(Menu3Activity.class);
		Menu1Activity sms = tab(Menu1Activity.class);
		home.clickDialPadRadio("852", "61234567");
		// Flushing the main looper lets any posted hand-off run before the fields are read.
		// clickDialPadRadio lands on index 2 and clickSMSRadio on index 0.
		ShadowLooper.idleMainLooper();
		assertEquals(2, home.getTabHost().getCurrentTab());
		assertEquals("852", text(keypad, R.id.countryCodeButton));
		assertEquals("61234567", text(keypad, R.id.phoneNumberEditText));
		// A Menu1Activity that was set up and then destroyed. Its recipient must stay empty after
		// the SMS hand-off, so only the live instance gets the number.
		Menu1Activity closed = org.robolectric.Robolectric.buildActivity(Menu1Activity.class).setup().destroy().get();
		home.clickSMSRadio("8613900000002");
		ShadowLooper.idleMainLooper();
		assertEquals(0, home.getTabHost().getCurrentTab());
		assertEquals("8613900000002", text(sms, R.id.recipientEditText));
		assertEquals("", text(closed, R.id.recipientEditText));
	}

	@Test
	public void keypadCallsByVoipAndCallback() throws Exception {
		Menu3Activity keypad = tab(Menu3Activity.class);
		// Waits until CallHelper's private sipService field is set, so the VoIP click goes through
		// the bound fake service.
		TestSupport.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(
				com.telreno.phone.other.util.CallHelper.getInstance(keypad), "sipService") != null);
		// With no digits entered, VoIP is refused with the invalid-number toast and nothing
		// reaches the SIP service.
		click(keypad, R.id.voipButton);
		assertEquals(keypad.getString(R.string.invalid_phone_number_message), toast());
		assertTrue(sip.placedCalls.isEmpty());

		// Digits are entered by clicking the keypad button whose whole label is that digit. The
		// country code shows 86, the code stored in setUp.
		for (char digit : "13900000002".toCharArray()) {
			buttonWithText(keypad, String.valueOf(digit)).performClick();
		}
		assertEquals("86", text(keypad, R.id.countryCodeButton));
		click(keypad, R.id.voipButton);
		TestSupport.waitFor(() -> !sip.placedCalls.isEmpty());
		// The dialled part of the URI is the 0001 prefix, then 86, then the typed 13900000002.
		assertEquals("sip:00018613900000002@sip.provider.example", sip.placedCalls.get(0));
		// get(0) is the VoIP call just made, since the fresh database had no earlier records.
		CallRecord record = CallRecordDao.getInstance(keypad).getAll().get(0);
		assertEquals(CallRecordType.OUT, CallRecordType.parse(record.getCallRecordType()));

		// Callback goes through the web service, not SIP. Field 2 of the recorded request is
		// country code plus number: 86 + 13900000002.
		click(keypad, R.id.callbackButton);
		TestSupport.waitFor(() -> !server.callbacks.isEmpty());
		assertEquals("8613900000002", server.callbacks.get(0)[2]);
	}

	/**
	 * findViewsWithText matches any view whose text contains the search string, ignoring case, so
	 * a search for 1 also finds longer labels. The equality loop keeps only the view whose whole
	 * text is the digit, and no match fails the test.
	 */
	static android.view.View buttonWithText(Activity a, String text) {
		List<android.view.View> found = new java.util.ArrayList<android.view.View>();
		// The cast is needed because findViewsWithText takes an ArrayList.
		a.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<android.view.View>) found, text,
				android.view.View.FIND_VIEWS_WITH_TEXT);
		for (android.view.View v : found) {
			if (((TextView) v).getText().toString().equals(text)) {
				return v;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void smsToTwoRecipientsWithTheSignatureKept() throws Exception {
		Menu1Activity sms = tab(Menu1Activity.class);
		// The signature starts as the logged-in user's full number.
		assertEquals(USER, text(sms, R.id.signatureEditText));
		type(sms, R.id.recipientEditText, "8613900000009");
		click(sms, R.id.addRecipientButton);
		ChooseContactActivity choose = (ChooseContactActivity) Screens.followStarts();
		ListView list = (ListView) choose.findViewById(R.id.listView1);
		// Four rows because the three contacts hold four numbers between them, one row per number.
		TestSupport.waitFor(() -> list.getCount() == 4);
		// Select-all asks a code only for the number that has none, not for the "+86" ones.
		click(choose, R.id.selectAllCheckBox);
		// The count of 1 in the prompt is the single number without a + prefix, the second
		// contact's local number.
		assertEquals(choose.getString(R.string.select_all_contacts_message, 1),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
		// After the left dialog button, only row 0 is ticked by hand. Its "+86 139 0000 0001" is
		// appended after the typed recipient, normalised to 8613900000001 and joined with a comma
		// and space.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		Shadows.shadowOf(list).populateItems();
		((CheckBox) list.getChildAt(0).findViewById(R.id.selectCheckBox)).setChecked(true);
		click(choose, R.id.okButton);
		Screens.returnResult(sms, choose);
		assertEquals("8613900000009, 8613900000001", text(sms, R.id.recipientEditText));

		// A 120-character body is refused with the sms_length_max toast.
		type(sms, R.id.contentEditText, new String(new char[120]).replace('\0', 'x'));
		click(sms, R.id.sendButton);
		assertEquals(sms.getString(R.string.sms_length_max), toast());
		type(sms, R.id.contentEditText, "Hello");
		type(sms, R.id.signatureEditText, "Lei");
		click(sms, R.id.sendButton);
		// Sending is asynchronous; the success toast marks its end.
		TestSupport.waitFor(() -> sms.getString(R.string.sms_sendok).equals(toast()));
		// One request per recipient, two in all. The body sent is the content and signature joined
		// by a space ("Hello" + " " + "Lei"), yet the history keeps a single entry for the whole
		// send.
		assertEquals(2, server.sentSms.size());
		assertEquals("Hello Lei", server.sentSms.get(0)[2]);
		assertEquals(1, SmsHistoryDao.getInstance(sms).queryAll().size());

		// A fresh Menu1Activity shows the last signature used, so the signature is persisted
		// rather than held by the earlier instance.
		Menu1Activity again = tab(Menu1Activity.class);
		assertEquals("Lei", text(again, R.id.signatureEditText));
	}

	@Test
	public void smsHistoryDeletesTheTickedAndTheDetailForwardsResendsAndDeletes() throws Exception {
		Menu1Activity sms = tab(Menu1Activity.class);
		SmsHistoryDao dao = SmsHistoryDao.getInstance(sms);
		// Three entries are seeded straight into the DAO so the history screen has rows to work
		// on.
		for (String text : new String[] { "one", "two", "three" }) {
			dao.add(new SmsHistory("8613900000001", text, "Lei", USER, new java.util.Date()));
		}
		click(sms, R.id.historyButton);
		SmsHistoryActivity history = (SmsHistoryActivity) Screens.followStarts();
		ListView list = (ListView) history.findViewById(R.id.smsHistoryListView);
		assertEquals(3, list.getAdapter().getCount());
		// The first right-button click enters edit mode with every row ticked. Unticking row 0 and
		// clicking again, then confirming, deletes the other two.
		click(history, R.id.btn_right);
		Shadows.shadowOf(list).populateItems();
		CheckBox kept = (CheckBox) list.getChildAt(0).findViewById(R.id.selectCheckBox);
		// The kept entry's content is read from the adapter, not assumed from insert order.
		String keptText = ((SmsHistory) list.getAdapter().getItem(0)).getContent();
		kept.setChecked(false);
		click(history, R.id.btn_right);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		ShadowLooper.idleMainLooper();
		List<SmsHistory> left = dao.queryAll();
		assertEquals(1, left.size());
		assertEquals(keptText, left.get(0).getContent());

		// The detail screen gets the history entry as an extra, and its buttons act on the sms tab
		// opened above.
		Activity detail = Screens.show(new Intent(sms, SmsDetailActivity.class).putExtra("smsHistory", left.get(0)));
		// Forward copies only the content and leaves the recipient empty. Resend fills the
		// recipient, and delete removes the entry from the DAO.
		click(detail, R.id.forwardButton);
		ShadowLooper.idleMainLooper();
		assertEquals(keptText, text(sms, R.id.contentEditText));
		assertEquals("", text(sms, R.id.recipientEditText));
		click(detail, R.id.resendButton);
		ShadowLooper.idleMainLooper();
		assertEquals("8613900000001", text(sms, R.id.recipientEditText));
		click(detail, R.id.deleteButton);
		ShadowLooper.idleMainLooper();
		assertTrue(dao.queryAll().isEmpty());
	}

	@Test
	public void callLogListsCallsAndMissedCallsRedialsAndDeletes() throws Exception {
		CallRecordDao dao = CallRecordDao.getInstance(home);
		// One outgoing and one missed call: page 0 should list both, page 1 only the missed one.
		dao.insertNew("86", "13900000002", CallRecordType.OUT, CallMethod.SIP_CALL, USER);
		dao.insertNew("86", "13900000003", CallRecordType.IN_MISSED, CallMethod.SIP_CALL, USER);
		Menu2Activity calls = tab(Menu2Activity.class);
		ViewPager pager = (ViewPager) calls.findViewById(R.id.ViewPager1);
		// Records load asynchronously, so the test waits for page 0 to show both before reading
		// either page.
		TestSupport.waitFor(() -> ((ListView) pager.getChildAt(0).findViewById(R.id.listView1)).getCount() == 2);
		ListView all = (ListView) pager.getChildAt(0).findViewById(R.id.listView1);
		ListView missed = (ListView) pager.getChildAt(1).findViewById(R.id.listView1);
		assertEquals(1, missed.getCount());
		assertEquals("13900000003", ((CallRecord) missed.getAdapter().getItem(0)).getPhoneNumber());
		// RadioButton2 moves the pager to its second page, index 1.
		calls.findViewById(R.id.RadioButton2).performClick();
		assertEquals(1, pager.getCurrentItem());

		TestSupport.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(
				com.telreno.phone.other.util.CallHelper.getInstance(calls), "sipService") != null);
		Shadows.shadowOf(all).populateItems();
		// Clicking row 1 redials that record by VoIP. The expected URI is built from whatever
		// record the adapter holds at 1, since the list order comes from the app.
		Shadows.shadowOf(all).performItemClick(1);
		TestSupport.waitFor(() -> !sip.placedCalls.isEmpty());
		assertEquals("sip:000186" + ((CallRecord) all.getAdapter().getItem(1)).getPhoneNumber()
				+ "@sip.provider.example", sip.placedCalls.get(0));

		click(calls, R.id.button1);
		Activity delete = Screens.followStarts();
		ListView rows = (ListView) delete.findViewById(R.id.listView1);
		// Three rows because the redial above logged a third record alongside the two inserted
		// ones.
		assertEquals(3, rows.getCount());
		Shadows.shadowOf(rows).populateItems();
		Shadows.shadowOf(rows).performItemClick(0);
		// Row 0 was ticked, then select-all ticks all and a second click clears all, so ok is
		// disabled until row 0 is ticked again.
		click(delete, R.id.selectall);
		click(delete, R.id.selectall);
		assertFalse(delete.findViewById(R.id.ok).isEnabled());
		Shadows.shadowOf(rows).populateItems();
		Shadows.shadowOf(rows).performItemClick(0);
		assertTrue(delete.findViewById(R.id.ok).isEnabled());
		click(delete, R.id.ok);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		// Deleting the one ticked record leaves two of the three.
		TestSupport.waitFor(() -> dao.getAll().size() == 2);
	}

	@Test
	public void contactsPagesSearchIndexAndCustomerService() throws Exception {
		// Registering the second contact's number makes that contact an app user once the phone
		// book is uploaded.
		TestSupport.registerOnServer(server, "8613900000002", "bob1234");
		uploadPhoneBook();
		// Contact id 3 is made a favorite before the contacts tab loads.
		com.telreno.phone.other.db.FavoriteContactDao.getInstance(home).add(3);
		Menu4Activity contacts = tab(Menu4Activity.class);
		ListView users = contactList(contacts, 0);
		ListView all = contactList(contacts, 1);
		ListView favorites = contactList(contacts, 2);
		TestSupport.waitFor(() -> names(all).size() > 1 && names(users).size() > 0);
		// The all page starts with the customer-service entry, then the three device contacts.
		assertEquals(java.util.Arrays.asList(contacts.getString(R.string.kefu), "Alice", "Bob", "Zhang Wei"), names(all));
		assertEquals(java.util.Arrays.asList("Bob"), names(users));
		click(contacts, R.id.favoriteRadio);
		TestSupport.waitFor(() -> names(favorites).size() == 1);
		assertEquals(java.util.Arrays.asList("Zhang Wei"), names(favorites));

		click(contacts, R.id.allRadio);
		// The search "zh" leaves one match. Clearing it brings back all four rows, customer
		// service included.
		type(contacts, R.id.searchEditText, "zh");
		TestSupport.waitFor(() -> names(all).size() == 1);
		assertEquals(java.util.Arrays.asList("Zhang Wei"), names(all));
		type(contacts, R.id.searchEditText, "");
		TestSupport.waitFor(() -> names(all).size() == 4);

		android.view.View sideBar = contacts.findViewById(R.id.contactSideBar);
		long now = android.os.SystemClock.uptimeMillis();
		// A touch at 2.5/27 of the side bar's height, the point marked B, moves the all list's
		// selection to the first B contact.
		sideBar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5,
				sideBar.getHeight() * 2.5f / 27, 0)); // B
		assertEquals("Bob", text(all.getAdapter().getView(all.getSelectedItemPosition(), null, all), R.id.contactName));

		// Alice becomes an app user; pulling the users' list down fetches them again.
		TestSupport.registerOnServer(server, "8613900000001", "alice1");
		PullToRefreshListView pull = (PullToRefreshListView) users.getParent().getParent();
		// A down at y 100, moves to 120, 125 and 700, then an up, each 10 ms apart: a 600-pixel
		// drag down from the list top, enough here to start the refresh.
		float[] ys = { 100, 120, 125, 700, 700 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, actions[i], 50, ys[i], 0));
		}
		TestSupport.waitFor(() -> names(users).size() == 2);
		assertEquals(java.util.Arrays.asList("Alice", "Bob"), names(users));
		// The refresh must have finished and cleared its refreshing state.
		assertFalse(pull.isRefreshing());

		// Row 1 of the all page is the first device contact, since row 0 is customer service.
		// Clicking it hands its number to the keypad tab at index 2.
		Shadows.shadowOf(all).performItemClick(1);
		ShadowLooper.idleMainLooper();
		assertEquals(2, home.getTabHost().getCurrentTab());
	}

	@Test
	public void contactDetailCallsTexts_favouritesAndKeepsCountryCodes() throws Exception {
		TestSupport.registerOnServer(server, "8613900000002", "bob1234");
		WebServiceHelper.loginVerify("8613900000002", "bob1234");
		uploadPhoneBook();
		Menu1Activity sms = tab(Menu1Activity.class);
		// Contact 2 is opened by lookup URI. Its prefixed number shows code 86 split from the
		// digits, and its local number shows an empty code.
		Activity detail = Screens.show(new Intent(home, ContactDetailActivity.class)
				.setData(android.provider.ContactsContract.Contacts.getLookupUri(2, "lookup2")));
		android.widget.LinearLayout phones = (android.widget.LinearLayout) detail.findViewById(R.id.phoneContainer);
		TestSupport.waitFor(() -> phones.getChildCount() == 2);
		assertEquals("86", text(phones.getChildAt(0), R.id.countryCode));
		assertEquals("13900000002", text(phones.getChildAt(0), R.id.phoneNum));
		assertEquals("", text(phones.getChildAt(1), R.id.countryCode));

		// Tapping the empty code opens the country list.
		phones.getChildAt(1).findViewById(R.id.countryCode).performClick();
		Activity countries = Screens.followStarts();
		ListView list = (ListView) countries.findViewById(R.id.listView1);
		// More than 200 rows means the full list has loaded before filtering.
		TestSupport.waitFor(() -> list.getCount() > 200);
		type(countries, R.id.editText1, "hong");
		Shadows.shadowOf(list).performItemClick(0);
		Screens.returnResult(detail, countries);
		// Phone ids count up from 100 in listing order, as the speed-dial test also shows, so the
		// second contact's second number is 102 and now holds 852.
		assertEquals("852", com.telreno.phone.other.db.ContactPhoneDao.getInstance(detail).getByPhoneId(102).getCountryCode());

		TestSupport.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(
				com.telreno.phone.other.util.CallHelper.getInstance(detail), "sipService") != null);
		// Checks the first phone's call radio and calls by VoIP. Afterwards the DAO holds one
		// phone for contact 2, marked default.
		phones.getChildAt(0).findViewById(R.id.callRadio).performClick();
		click(detail, R.id.voipButton);
		TestSupport.waitFor(() -> sip.placedCalls.size() == 1);
		assertEquals("sip:00018613900000002@sip.provider.example", sip.placedCalls.get(0));
		List<com.telreno.phone.other.db.model.ContactPhone> bobs =
				com.telreno.phone.other.db.ContactPhoneDao.getInstance(detail).getByContactId(2);
		assertEquals(1, bobs.size());
		assertTrue(bobs.get(0).isDefault());

		click(detail, R.id.callbackButton);
		TestSupport.waitFor(() -> server.callbacks.size() == 1);
		assertEquals("8613900000002", server.callbacks.get(0)[2]);

		// The free-call container gets one button once the contact is known as an app user. Its
		// call differs from VoIP only in the URI prefix, 0002 instead of 0001.
		android.widget.LinearLayout free = (android.widget.LinearLayout) detail.findViewById(R.id.freeCallContainer);
		TestSupport.waitFor(() -> free.getChildCount() == 1);
		free.getChildAt(0).findViewById(R.id.freeCallButton).performClick();
		TestSupport.waitFor(() -> sip.placedCalls.size() == 2);
		assertEquals("sip:00028613900000002@sip.provider.example", sip.placedCalls.get(1));

		// The favorite button toggles: the first click adds id 2, the second removes it.
		click(detail, R.id.favoriteButton);
		assertTrue(com.telreno.phone.other.db.FavoriteContactDao.getInstance(detail).isExists(2));
		click(detail, R.id.favoriteButton);
		assertTrue(!com.telreno.phone.other.db.FavoriteContactDao.getInstance(detail).isExists(2));

		// SMS hands the contact's number, 86 + 13900000002, to the sms tab created above.
		click(detail, R.id.smsButton);
		ShadowLooper.idleMainLooper();
		assertEquals("8613900000002", text(sms, R.id.recipientEditText));

		// Marta's second phone, made her default by a VoIP call, is still chosen on later visits.
		FakeContactsProvider.install(new String[] { "4", "Marta", "+48 601 234 567", "+44 20 7946 0011" });
		Intent marta = new Intent(home, ContactDetailActivity.class)
				.setData(android.provider.ContactsContract.Contacts.getLookupUri(4, "lookup4"));
		// The first visit ticks the second phone and calls, making it the default. This is the
		// third placed call after the two above. Visits 2 and 3 check it is preselected on each
		// freshly shown activity.
		for (int visit = 1; visit <= 3; visit++) {
			Activity page = Screens.show(marta);
			android.widget.LinearLayout rows = (android.widget.LinearLayout) page.findViewById(R.id.phoneContainer);
			TestSupport.waitFor(() -> rows.getChildCount() == 2);
			CompoundButton second = (CompoundButton) rows.getChildAt(1).findViewById(R.id.callRadio);
			if (visit == 1) {
				second.performClick();
				click(page, R.id.voipButton);
				TestSupport.waitFor(() -> sip.placedCalls.size() == 3);
			} else {
				assertTrue("visit " + visit, second.isChecked());
			}
		}
	}

	/**
	 * Depth-first walk collecting every SpeedDialWidget. It descends only into non-widget groups,
	 * so a widget's own children are not searched.
	 */
	static List<SpeedDialWidget> widgets(android.view.View root, List<SpeedDialWidget> found) {
		if (root instanceof SpeedDialWidget) {
			found.add((SpeedDialWidget) root);
		} else if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				widgets(((android.view.ViewGroup) root).getChildAt(i), found);
			}
		}
		return found;
	}

	/** On the setting screen: picks the contact at the given row and a call method, then saves. */
	void chooseSpeedDial(Activity speedDial, int row, int methodContainer) throws Exception {
		// Must run right after the click that starts the setting screen, since this follows that
		// start.
		Activity setting = Screens.followStarts();
		click(setting, R.id.chooseContactContainer);
		ChooseContactActivity choose = (ChooseContactActivity) Screens.followStarts();
		ListView list = (ListView) choose.findViewById(R.id.listView1);
		TestSupport.waitFor(() -> list.getCount() == 4);
		Shadows.shadowOf(list).populateItems();
		((CheckBox) list.getChildAt(row).findViewById(R.id.selectCheckBox)).setChecked(true);
		click(choose, R.id.okButton);
		Screens.returnResult(setting, choose);
		click(setting, methodContainer);
		click(setting, R.id.btn_right);
		// Hands the saved setting back to the speed-dial screen, which refreshes the slot.
		Screens.returnResult(speedDial, setting);
	}

	@Test
	public void speedDialAddEditCallRemove() throws Exception {
		// Slot 2 holds a phone since deleted from the contacts: it shows as empty.
		SpeedDialContactDao.getInstance(home).add(new com.telreno.phone.other.db.model.SpeedDialContact(2, 999, 1, USER));
		Activity speedDial = Screens.show(new Intent(home, SpeedDialActivity.class));
		List<SpeedDialWidget> slots = widgets(speedDial.getWindow().getDecorView(), new java.util.ArrayList<SpeedDialWidget>());
		SpeedDialWidget first = slots.get(0);
		SpeedDialWidget second = slots.get(1);
		// The stored phone 999 has no matching contact phone, so slot 2 shows its empty container.
		assertEquals(android.view.View.VISIBLE, second.findViewById(R.id.emptyContainer).getVisibility());
		first.findViewById(R.id.emptyContainer).performClick();
		// The empty slot opens the setting screen. Row 0 with the net-phone method stores phone
		// 100.
		chooseSpeedDial(speedDial, 0, R.id.netPhoneContainer);
		SpeedDialContactDao dao = SpeedDialContactDao.getInstance(speedDial);
		assertEquals(100, dao.get(first.getSpeedDialId()).getPhoneId());
		assertEquals("Alice", text(first, R.id.dialName));

		// btn_right enters edit mode, where a filled slot's contact container reopens the
		// settings. Row 1 with the callback method stores phone 101 and call type 2.
		click(speedDial, R.id.btn_right);
		first.findViewById(R.id.contactContainer).performClick();
		chooseSpeedDial(speedDial, 1, R.id.callBackContainer);
		assertEquals(101, dao.get(first.getSpeedDialId()).getPhoneId());
		assertEquals(2, dao.get(first.getSpeedDialId()).getCallType());
		assertEquals("Bob", text(first, R.id.dialName));

		// btn_right again leaves edit mode, so the same click now places the call by the saved
		// method, here a callback to 86 + 13900000002.
		click(speedDial, R.id.btn_right);
		first.findViewById(R.id.contactContainer).performClick();
		TestSupport.waitFor(() -> server.callbacks.size() == 1);
		assertEquals("8613900000002", server.callbacks.get(0)[2]);

		// Back in edit mode, delete plus confirm removes the slot's row, so get returns null.
		click(speedDial, R.id.btn_right);
		first.findViewById(R.id.deleteButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertEquals(null, dao.get(first.getSpeedDialId()));

		// Recreated, the screen's edit button still switches its shown pages into edit mode.
		org.robolectric.android.controller.ActivityController<SpeedDialActivity> controller = org.robolectric.Robolectric
				.buildActivity(SpeedDialActivity.class).setup();
		// recreate rebuilds the activity, and the click goes to the new instance returned by
		// get().
		controller.recreate();
		click(controller.get(), R.id.btn_right);
		SpeedDialWidget restored = widgets(controller.get().getWindow().getDecorView(),
				new java.util.ArrayList<SpeedDialWidget>()).get(0);
		assertEquals(android.view.View.VISIBLE, restored.findViewById(R.id.deleteButton).getVisibility());
	}

	@Test
	public void callRecordingsAreListedPlayedAndDeleted() throws Exception {
		java.io.File file = new java.io.File(home.getFilesDir(), "call1.wav");
		for (java.io.File f : new java.io.File[] { file, new java.io.File(home.getFilesDir(), "call2.wav") }) {
			assertTrue(f.createNewFile());
			CallRecording recording = new CallRecording();
			// The recording's fields are set reflectively, each with a 65000 ms duration.
			org.robolectric.util.ReflectionHelpers.setField(recording, "recordingFile", f.getPath());
			org.robolectric.util.ReflectionHelpers.setField(recording, "phoneNumber", "00018613900000001");
			org.robolectric.util.ReflectionHelpers.setField(recording, "recordingDate", new java.util.Date());
			org.robolectric.util.ReflectionHelpers.setField(recording, "duration", 65000L);
			org.robolectric.util.ReflectionHelpers.setField(recording, "username", USER);
			CallRecordingDao.getInstance(home).createOrUpdate(recording);
			// ShadowMediaPlayer needs media info registered for each data source, here 65000 ms
			// long, or preparing a player on that file fails.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, android.net.Uri.parse("file://" + f.getPath())),
					new ShadowMediaPlayer.MediaInfo(65000, 0));
		}

		Activity recordings = Screens.show(new Intent(home, CallRecordingsActivity.class));
		ListView list = (ListView) recordings.findViewById(R.id.recordingList);
		assertEquals(2, list.getCount());
		Shadows.shadowOf(list).populateItems();
		android.view.View row = list.getChildAt(0);
		// 65000 ms is one whole minute plus five seconds, so the text starts with "1 min".
		assertEquals("1 min", text(row, R.id.recordingDuration).substring(0, 5));
		row.findViewById(R.id.playButton).performClick();
		// The player is read from the activity's mediaPlayer field to confirm playback began.
		android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(recordings, "mediaPlayer");
		assertTrue(player.isPlaying());
		// The playing row's view, recycled for the other recording, shows play; back on its own
		// recording it shows pause again.
		assertEquals(R.drawable.selector_btn_play_recording, playIcon(list.getAdapter().getView(1, row, list)));
		assertEquals(R.drawable.selector_btn_pause_recording, playIcon(list.getAdapter().getView(0, row, list)));
		// Delete plus confirm removes the DAO row, the list row and call1.wav itself, the
		// recording in row 0.
		row.findViewById(R.id.deleteButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertEquals(1, CallRecordingDao.getInstance(home).getAll().size());
		assertEquals(1, list.getCount());
		assertFalse(file.exists());
	}

	/**
	 * Returns the drawable resource the play button's background came from, telling the play
	 * selector from the pause one.
	 */
	static int playIcon(android.view.View row) {
		return Shadows.shadowOf(row.findViewById(R.id.playButton).getBackground()).getCreatedFromResId();
	}

	@Test
	public void profileNameAndStatusAreEditedAndKept() throws Exception {
		Activity more = tab(com.telreno.phone.other.mainui.MoreActivity.class);
		// btn_right toggles edit mode: the first click opens the fields, the second saves them.
		click(more, R.id.btn_right);
		type(more, R.id.profileNameEditText, "Lei");
		type(more, R.id.profileStatusEditText, "At work");
		click(more, R.id.btn_right);
		assertEquals("Lei", text(more, R.id.profileNameTextView));
		// A picked picture the gallery has no row for leaves the photo as it was.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		click(more, R.id.profilePic);
		// btn_3middle picks the gallery option, and the result points at a contact row that does
		// not exist.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_3middle).performClick();
		Shadows.shadowOf(more).receiveResult(Shadows.shadowOf(more).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://com.android.contacts/contacts/999")));
		// A fresh More activity reads back the saved name and status.
		Activity again = tab(com.telreno.phone.other.mainui.MoreActivity.class);
		assertEquals("Lei", text(again, R.id.profileNameTextView));
		assertEquals("At work", text(again, R.id.profileStatusTextView));
	}
}
