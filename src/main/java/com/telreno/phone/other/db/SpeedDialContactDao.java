/*
 * Stores and looks up speed-dial slots for the user currently named in AppSettings, through an
 * ORMLite Dao taken from DatabaseHelper. Every query and delete adds a username filter, so slots
 * of different users sharing the table never mix. Slots are addressed by their index column: add
 * creates or replaces a slot, get and both getAll methods read, and deleteByIndex and deleteAll
 * remove. Each method logs and swallows errors, so reads return null and writes change nothing
 * when a database call throws.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.telreno.phone.other.db.model.SpeedDialContact;
import com.telreno.phone.other.mainui.AppSettings;

import java.util.List;

public class SpeedDialContactDao {
	
	/**
	 * Built lazily by getInstance, which keeps the first caller's context and ignores the contexts
	 * passed by later calls.
	 */
	private static SpeedDialContactDao instance;
	
	private final String TAG = SpeedDialContactDao.class.getSimpleName();
	
	private Dao<SpeedDialContact, Integer> speedDialContactDao;

	public SpeedDialContactDao(Context context) {		
		this.speedDialContactDao = DatabaseHelper.getInstance(context).getSpeedDialContactDao();
	}
	
	public static SpeedDialContactDao getInstance(Context context) {
		if (instance == null) {
			instance = new SpeedDialContactDao(context);
		}
		return instance;
	}
	
	/**
	 * Read on every call rather than cached, so a change of user in AppSettings applies from the
	 * next query on.
	 */
	protected String getUserIdentifier() {
		return AppSettings.getInstance().getUserName();
	}
	
	/**
	 * Creates a row when this user has no slot at this index yet, otherwise updates. ORMLite's
	 * update matches by the object's id, not by index, so the stored slot's id is taken over.
	 */
	public void add(SpeedDialContact speedDialContact) {
		try {
			PreparedQuery<SpeedDialContact> pq = speedDialContactDao.queryBuilder().setCountOf(true)
				.where()
				.eq("username", getUserIdentifier())
				.and()
				.eq("index", speedDialContact.getIndex())
				.prepare();
			// A count of 0 means this user has no row at this index, so create inserts one with a
			// database-generated id.
			long count = speedDialContactDao.countOf(pq);
			if (count < 1) {
				speedDialContactDao.create(speedDialContact);
			} else {
				speedDialContact.setId(get(speedDialContact.getIndex()).getId());
				speedDialContactDao.update(speedDialContact);
			}
		} catch (Exception e) {
			Log.e(TAG, "error in add()", e);
		}
	}
	
	public void deleteAll() {
		try {
			DeleteBuilder<SpeedDialContact, Integer> db = speedDialContactDao.deleteBuilder();
			db.where()
				.eq("username", getUserIdentifier());
			PreparedDelete<SpeedDialContact> pd = db.prepare();
			speedDialContactDao.delete(pd);
		} catch (Exception e) {
			Log.e(TAG, "error in deleteAll()", e);
		}
	}
	
	/**
	 * Returns the first row for this user at index, or null when the slot is empty or the query
	 * fails.
	 */
	public SpeedDialContact get(int index) {
		SpeedDialContact contact = null;
		try {
			PreparedQuery<SpeedDialContact> pq = speedDialContactDao.queryBuilder()
				.where()
				.eq("index", index)
				.and()
				.eq("username", getUserIdentifier())
				.prepare();
			contact = speedDialContactDao.queryForFirst(pq);
		} catch (Exception e) {
			Log.e(TAG, "error in get()", e);
		}
		return contact;
	}
	
	/**
	 * Both bounds are inclusive and rows come back in ascending index order: getAll(1, 9) returns
	 * whichever of slots 1 to 9 are set, and fromIndex greater than toIndex gives an empty list.
	 */
	public List<SpeedDialContact> getAll(int fromIndex, int toIndex) {
		List<SpeedDialContact> list = null;
		try {
			QueryBuilder<SpeedDialContact, Integer> qb = speedDialContactDao.queryBuilder();
			qb.where()
				.ge("index", fromIndex)
				.and()
				.le("index", toIndex)
				.and()
				.eq("username", getUserIdentifier());
			list = qb.orderBy("index", true).query();
		} catch (Exception e) {
			Log.e(TAG, "error in getAll()", e);
		}
		return list;
	}
	
	/**
	 * Returns all slots of the current user in ascending index order; the list is empty when none
	 * are stored.
	 */
	public List<SpeedDialContact> getAll() {
		List<SpeedDialContact> list = null;
		try {
			 list = speedDialContactDao.queryBuilder()
					.orderBy("index", true)
					.where()
					.eq("username", getUserIdentifier())
					.query();
		} catch (Exception e) {
			Log.e(TAG, "error in getAll()", e);
		}
		return list;
	}
	
	/**
	 * Removes only the current user's row at this index; other users' slots at the same index
	 * stay.
	 */
	public void deleteByIndex(int index) {
		try {
			DeleteBuilder<SpeedDialContact, Integer> db = speedDialContactDao.deleteBuilder();
			db.where()
				.eq("index", index)
				.and()
				.eq("username", getUserIdentifier());
			speedDialContactDao.delete(db.prepare());
		} catch (Exception e) {
			Log.e(TAG, "error in deleteById()", e);
		}
	}
}
