/*
 * Caches, per user, which device contacts map to a phone number and a vivi account, in an ORMLite
 * table reached through DatabaseHelper. Rows are keyed by a string id that TelrenoContact builds
 * from username and contactId, and every filter here also matches the current AppSettings user
 * name. add inserts only when the key is new, createOrUpdate overwrites, and removeAll clears the
 * user's rows and then runs VACUUM. Failures are logged and swallowed, so list methods return null
 * and isExists returns false on error.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.telreno.phone.other.db.model.TelrenoContact;
import com.telreno.phone.other.mainui.AppSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TelrenoContactDao {
	
	/**
	 * Created once by getInstance with the first caller's context; the constructor is protected.
	 */
	private static TelrenoContactDao instance;
	
	private final String TAG = TelrenoContactDao.class.getSimpleName();
	
	private Dao<TelrenoContact, Integer> telrenoContactDao;

	protected TelrenoContactDao(Context context) {
        telrenoContactDao = DatabaseHelper.getInstance(context).getTelrenoContactDao();
	}
	
	public static TelrenoContactDao getInstance(Context context) {
		if (instance == null) {
			instance = new TelrenoContactDao(context);
		}
		return instance;
	}
	
	protected String getUserIdentifier() {
		return AppSettings.getInstance().getUserName();
	}
	
	
	public boolean isExists(long contactId){
		boolean isExist = false;
		try {
			PreparedQuery<TelrenoContact> pq = telrenoContactDao.queryBuilder().setCountOf(true)
			.where()
			.eq("contactId", contactId)
			.and()
			.eq("username", getUserIdentifier())
			.prepare();

			isExist =  telrenoContactDao.countOf(pq) > 0;
			
		} catch (SQLException e) {
			Log.e(TAG, "error on getByContactId()", e);
		}
		return isExist;
	}
	

    /**
     * SQLite's VACUUM rebuilds the whole database file, not just this table, to give back the
     * space freed by deletes.
     */
    public void vacuum(){
	    try {
			telrenoContactDao.executeRaw("VACUUM");
		} catch (SQLException ex) {
			Log.e(TAG, "! failed to vacuum telreno contact db", ex);
		}
    }
	
	/**
	 * ORMLite looks the row up by its id, which TelrenoContact computes from username and
	 * contactId, so a stored row with the same pair is replaced and a new pair is inserted.
	 */
	public void createOrUpdate(TelrenoContact contact) {
		try {
			telrenoContactDao.createOrUpdate(contact);
		} catch (SQLException e) {
			Log.e(TAG, "error on createOrUpdate()", e);
		}
	}
	
	/**
	 * createIfNotExists returns the stored row unchanged when its key already exists (e.g.
	 * "u1::42" for user u1 and contactId 42), so the given countryCode, phone and viviAccount are
	 * then ignored. Returns null on error.
	 */
	public TelrenoContact add(long contactId, String countryCode, String phone, String viviAccount) {
		TelrenoContact contact = null;
		try {
			TelrenoContact newContact = new TelrenoContact(contactId, getUserIdentifier(), countryCode, phone, viviAccount);
			contact = telrenoContactDao.createIfNotExists(newContact);
		} catch (SQLException e) {
			Log.e(TAG, "error on updateCountryCode()", e);
		}
		return contact;
	}

	public void remove(long contactId) {
		try {
			DeleteBuilder<TelrenoContact, Integer> db = telrenoContactDao.deleteBuilder();
			db.where()
				.eq("contactId", contactId)
				.and()
				.eq("username", getUserIdentifier());
			telrenoContactDao.delete(db.prepare());
		} catch (SQLException e) {
			Log.e(TAG, "error on remove()", e);
		}
	}
	
	/**
	 * Synchronized on the instance, so concurrent removeAll calls run one at a time.
	 */
	public synchronized void removeAll() {
		try {
			DeleteBuilder<TelrenoContact, Integer> db = telrenoContactDao.deleteBuilder();
			db.where()
					.isNotNull("contactId")
					.and()
					.eq("username", getUserIdentifier());
			telrenoContactDao.delete(db.prepare());
			vacuum();
		} catch (SQLException e) {
			Log.e(TAG, "error on removeAll()", e);
		}
	}
	
	public List<TelrenoContact> queryAll() {
		List<TelrenoContact> list = null;
		try {
			QueryBuilder<TelrenoContact, Integer> db = telrenoContactDao.queryBuilder();
			db.where().eq("username", getUserIdentifier());
			list = db.orderBy("viviAccount", true).query();
		} catch (SQLException e) {
			Log.e(TAG, String.format("! failed to query cached telreno contact for username=%s", getUserIdentifier()));
		}
		return list;
	}

	/**
	 * Returns the contact ids as decimal strings in ascending contactId order, so 42 becomes "42";
	 * the list is empty when nothing is cached.
	 */
	public List<String> findAllContactId(){
		List<String> list = null;
		try {
			QueryBuilder<TelrenoContact, Integer> db = telrenoContactDao.queryBuilder();
			db.where().eq("username", getUserIdentifier());
			List<TelrenoContact> lstTelrenoContact = db.orderBy("contactId", true).query();

			list = new ArrayList<String>();
			for(TelrenoContact vc: lstTelrenoContact){
				list.add(Long.toString(vc.getContactId(), 10));
			}
		} catch (SQLException e) {
			Log.e(TAG, String.format("! failed to query cached telreno contact ids for username=%s", getUserIdentifier()));
		}
		return list;
	}
	
	/**
	 * Because the key joins username and contactId, the list holds at most one row, and it is
	 * empty when the contact is not cached.
	 */
	public List<TelrenoContact> findByContactId(long contactId) {
		List<TelrenoContact> list = null;
		try {
			QueryBuilder<TelrenoContact, Integer> db = telrenoContactDao.queryBuilder();
			db.where().eq("username", getUserIdentifier())
						.and()
						.eq("contactId", contactId);
			list = db.orderBy("viviAccount", true).query();
		} catch (SQLException e) {
			Log.e(TAG, String.format("! failed to query cached telreno contact for username=%s; contactId=%d", getUserIdentifier(), contactId));
		}
		return list;
	}
}
