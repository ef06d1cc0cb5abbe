/*
 * Checks the local database layer: the seeded country-code table and its lookups by language, the
 * shortcut and recent lists, a schema upgrade, and that every per-user DAO keeps each signed-in
 * user's rows apart. setUp resets the singletons, takes the application context and signs in a
 * first user. switchUser changes only the stored phone number, and the second test relies on the
 * DAOs scoping their queries to the user in AppSettings.
 */
package com.telreno.phone.other.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.telreno.phone.TestSupport;
import com.telreno.phone.other.db.model.ContactPhone;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.db.model.SmsHistory;
import com.telreno.phone.other.db.model.SpeedDialContact;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Constants.CallMethod;
import com.telreno.phone.other.mainui.Constants.CallRecordType;
import com.telreno.phone.other.mainui.Constants.Language;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		switchUser("13800000001");
	}

	/**
	 * The country code stays 86 and only the phone number changes, so each call signs in a
	 * different user without touching any stored rows.
	 */
	private void switchUser(String phone) {
		AppSettings.getInstance().setUserCountryCode("86");
		AppSettings.getInstance().setUserPhoneNumber(phone);
	}

	@Test
	public void countryCodesAreSeededFromTheAssets() {
		CountryCodeDao dao = CountryCodeDao.getInstance(context);
		List<CountryCode> all = dao.getAll(Language.ENGLISH);
		// The seed holds well over 200 codes. The loop then checks that getAll returns them in
		// ascending order of their index string, so each entry's index compares less than or equal
		// to the next one.
		assertTrue(all.size() > 200);
		for (int i = 1; i < all.size(); i++) {
			assertTrue(all.get(i - 1).getIndex().compareTo(all.get(i).getIndex()) <= 0);
		}
		CountryCode china = dao.getByIso("cn", Language.ENGLISH);
		// Saving a stored code updates its row and adds none.
		dao.insertOrUpdate(china);
		assertEquals(all.size(), dao.getAll(Language.ENGLISH).size());
		assertEquals("86", china.getCode());
		assertEquals("China", china.getName());
		// One row carries text for each language: the simplified Chinese name and a romanized
		// index, which is the key the ordering above sorts on in that language.
		assertEquals("中国", dao.getByIso("cn", Language.SIMPLIFIED_CHINESE).getName());
		assertEquals("zhongguo", dao.getByIso("cn", Language.SIMPLIFIED_CHINESE).getIndex());

		List<CountryCode> shortcuts = dao.getAllShortcut(Language.ENGLISH);
		// getAllShortcut returns a fixed set of six codes from the seeded data.
		assertEquals(6, shortcuts.size());

		// Recents are empty on a fresh database. updateLastUsed marks the China row by its id, so
		// the next query with a limit of 5 returns just that one code.
		assertTrue(dao.getRecents(Language.ENGLISH, 5).isEmpty());
		dao.updateLastUsed(china.getId());
		List<CountryCode> recents = dao.getRecents(Language.ENGLISH, 5);
		assertEquals(1, recents.size());
		assertEquals("86", recents.get(0).getCode());

		// An upgrade from version 6 rebuilds the tables and reseeds the codes.
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		// onUpgrade is called directly with old version 6 and new version 11. The count matching
		// the earlier one shows the reseed added no duplicates. The ContactPhone written
		// afterwards checks that the rebuilt table stores a country code and returns it by phone
		// id.
		helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 6, 11);
		assertEquals(all.size(), dao.getAll(Language.ENGLISH).size());
		ContactPhoneDao.getInstance(context).createOrUpdate(new ContactPhone(7, "86", "8613800000001"));
		assertEquals("86", ContactPhoneDao.getInstance(context).getByPhoneId(7).getCountryCode());
	}

	@Test
	public void eachUserSeesOnlyTheirOwnRows() {
		SmsHistoryDao sms = SmsHistoryDao.getInstance(context);
		CallRecordDao calls = CallRecordDao.getInstance(context);
		ContactPhoneDao phones = ContactPhoneDao.getInstance(context);
		FavoriteContactDao favorites = FavoriteContactDao.getInstance(context);
		SignatureCacheDao signatures = SignatureCacheDao.getInstance(context);
		SpeedDialContactDao speedDial = SpeedDialContactDao.getInstance(context);
		TelrenoContactDao telrenoContacts = TelrenoContactDao.getInstance(context);
		// userA is read after setUp has signed in the first user, so every row below is stored
		// under that name.
		String userA = AppSettings.getInstance().getUserName();

		// One row goes into each per-user table. The two call records have different types, so
		// getMissedCalls can be told apart from getAll.
		sms.add(new SmsHistory("8613900000000", "hello", "sig", userA, new Date()));
		calls.insertNew("86", "13900000000", CallRecordType.OUT, CallMethod.SIP_CALL, userA);
		calls.insertNew("86", "13900000001", CallRecordType.IN_MISSED, CallMethod.SIP_CALL, userA);
		phones.createOrUpdate(new ContactPhone(7, "86", userA));
		// This second phone reuses phone id 7 with code 852 under contact 3. After
		// setDefaultPhone, phone id 7 reads back as 852 and default, and contact 3 has one phone,
		// so the default replaces the row rather than adding one.
		ContactPhone defaultPhone = new ContactPhone(7, "852", userA);
		defaultPhone.setContactId(3);
		phones.setDefaultPhone(3, defaultPhone);
		favorites.add(3);
		signatures.createOrUpdate("my signature");
		speedDial.add(new SpeedDialContact(2, 7, 1, userA));
		telrenoContacts.add(3, "86", "13900000000", "8613900000000");

		assertEquals(1, sms.queryAll().size());
		assertEquals(2, calls.getAll().size());
		List<com.telreno.phone.other.db.model.CallRecord> missed = calls.getMissedCalls();
		assertEquals(1, missed.size());
		assertEquals(CallRecordType.IN_MISSED, CallRecordType.parse(missed.get(0).getCallRecordType()));
		assertEquals(CallMethod.SIP_CALL, CallMethod.parse(missed.get(0).getCallMethod()));
		// Saving a fetched missed call back keeps the total at two, so insertOrUpdate matches it
		// by id.
		calls.insertOrUpdate(missed.get(0));
		assertEquals(2, calls.getAll().size());
		ContactPhone phone = phones.getByPhoneId(7);
		assertEquals("852", phone.getCountryCode());
		assertTrue(phone.isDefault());
		assertEquals(1, phones.getByContactId(3).size());
		assertTrue(favorites.isExists(3));
		assertEquals("my signature", signatures.get().getValue());
		assertEquals(7, speedDial.get(2).getPhoneId());
		assertTrue(telrenoContacts.isExists(3));

		// Under the second user every DAO gives empty lists, null or false for the same keys.
		// Switching back shows the first user's SMS and favourite again, so the rows were only
		// hidden, not deleted.
		switchUser("13800000002");
		assertTrue(sms.queryAll().isEmpty());
		assertTrue(calls.getAll().isEmpty());
		assertTrue(calls.getMissedCalls().isEmpty());
		assertNull(phones.getByPhoneId(7));
		assertFalse(favorites.isExists(3));
		assertNull(signatures.get());
		assertNull(speedDial.get(2));
		assertFalse(telrenoContacts.isExists(3));

		switchUser("13800000001");
		assertEquals(1, sms.queryAll().size());
		assertTrue(favorites.isExists(3));
	}
}
