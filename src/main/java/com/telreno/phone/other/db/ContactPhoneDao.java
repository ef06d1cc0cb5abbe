/*
 * Keeps per-user phone rows linked to contacts, each row keyed in queries by contactId or phoneId
 * together with the AppSettings user name. One phone per contact can carry the isDefault flag.
 * setDefaultPhone keeps that flag single by clearing it on every phone of the contact before
 * setting it on the chosen one. All errors are logged and swallowed, so callers learn of failure
 * only through a null result.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.telreno.phone.other.db.model.ContactPhone;
import com.telreno.phone.other.mainui.AppSettings;

import java.sql.SQLException;
import java.util.List;

public class ContactPhoneDao {
	private static ContactPhoneDao instance;
	private Dao<ContactPhone, Integer> contactPhoneDao;
	private final String TAG = "ContactPhoneDao";

	public static ContactPhoneDao getInstance(Context context) {
		if (instance == null)
			instance = new ContactPhoneDao(context);
		return instance;
	}
	
	/**
	 * Protected, so instances normally come through getInstance, which keeps one shared object.
	 */
	protected ContactPhoneDao(Context context) {
		contactPhoneDao = DatabaseHelper.getInstance(context).getContactPhoneDao();
	}

	protected String getUserIdentifier() {
		return AppSettings.getInstance().getUserName();
	}

	/**
	 * Returns null on error, and an empty list when the contact has no phones for this user.
	 */
	public List<ContactPhone> getByContactId(long contactId) {
		List<ContactPhone> contactPhones = null;
		try {
			PreparedQuery<ContactPhone> pq =
					contactPhoneDao.queryBuilder().where().eq("contactId", contactId).and().eq("username", getUserIdentifier()).prepare();
			contactPhones = contactPhoneDao.query(pq);
		} catch (SQLException e) {
			Log.e(TAG, "error on getByContactId()", e);
		}
		return contactPhones;
	}

	/**
	 * Returns the first match or null, so if several rows share a phoneId for this user only one
	 * is seen.
	 */
	public ContactPhone getByPhoneId(long phoneId) {
		ContactPhone contactPhone = null;
		try {
			PreparedQuery<ContactPhone> pq =
					contactPhoneDao.queryBuilder().where().eq("phoneId", phoneId).and().eq("username", getUserIdentifier()).prepare();
			contactPhone = contactPhoneDao.queryForFirst(pq);
		} catch (SQLException e) {
			Log.e(TAG, "error on getByPhoneId()", e);
		}
		return contactPhone;
	}

	/**
	 * The clear and the set are two separate statements with no transaction. If the second fails,
	 * the contact is left with no default phone.
	 */
	public void setDefaultPhone(long contactId, ContactPhone defaultContactPhone) {
		try {
			UpdateBuilder<ContactPhone, Integer> ub = contactPhoneDao.updateBuilder();
			ub.updateColumnValue("isDefault", false)
				.where()
				.eq("contactId", contactId).and().eq("username", getUserIdentifier());

			// Clearing first means that if the chosen phone was already default, the flag is reset
			// here and set again below.
			contactPhoneDao.update(ub.prepare());

			// The chosen phone is written whole, and its own contactId is not compared with the
			// contactId argument.
			defaultContactPhone.setDefault(true);
			contactPhoneDao.createOrUpdate(defaultContactPhone);
		} catch (SQLException e) {
			Log.e(TAG, "error on setDefaultPhone()", e);
		}
	}

	/**
	 * Saves a phone's country code. Where the phone's row exists only its country code changes, so
	 * its default flag and contact id stay; else the row is created.
	 */
	public void createOrUpdate(ContactPhone contactPhone) {
		try {
			// The existence check uses the id column only, without the username filter the other
			// queries apply.
			if (contactPhoneDao.queryForEq("id", contactPhone.getId()).isEmpty()) {
				contactPhoneDao.create(contactPhone);
			} else {
				// The update is keyed by phoneId and user name, not by id, so every matching row
				// of this user gets the new country code.
				updateCountryCode(contactPhone.getPhoneId(), contactPhone.getCountryCode());
			}
		} catch (SQLException e) {
			Log.e(TAG, "error on createOrUpdate()", e);
		}
	}

	public void updateCountryCode(long phoneId, String countryCode) {
		try {
			UpdateBuilder<ContactPhone, Integer> ub = contactPhoneDao.updateBuilder();
			ub.updateColumnValue("countryCode", countryCode)
				.where()
				.eq("phoneId", phoneId).and().eq("username", getUserIdentifier());
			contactPhoneDao.update(ub.prepare());
		} catch (SQLException e) {
			Log.e(TAG, "error on updateCountryCode()", e);
		}
	}

	/**
	 * Removes only this user's rows for the phone; other users' rows with the same phoneId remain.
	 */
	public void deleteByPhoneId(long phoneId) {
		try {
			DeleteBuilder<ContactPhone, Integer> db = contactPhoneDao.deleteBuilder();
			db.where()
				.eq("phoneId", phoneId).and().eq("username", getUserIdentifier());
			contactPhoneDao.delete(db.prepare());
		} catch (SQLException e) {
			Log.e(TAG, "error on deleteByPhoneId()", e);
		}
	}

	/**
	 * Removes all of this user's phone rows for the contact, including its default.
	 */
	public void deleteByContactId(long contactId) {
		try {
			DeleteBuilder<ContactPhone, Integer> db = contactPhoneDao.deleteBuilder();
			db.where()
				.eq("contactId", contactId).and().eq("username", getUserIdentifier());
			PreparedDelete<ContactPhone> pd = db.prepare();
			contactPhoneDao.delete(pd);
		} catch (SQLException e) {
			Log.e(TAG, "error on deleteByContactId()", e);
		}
	}
}
