/*
 * Stores, queries and deletes call-history rows through an ORMLite DAO taken from the shared
 * DatabaseHelper. Reads are scoped to the user name AppSettings reports at the moment of the call,
 * so the same instance returns different rows after that name changes. Every method catches
 * database errors instead of throwing. On failure, list and single-row reads return null, saves
 * return -1, and delete and bulk save only print the stack trace.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.telreno.phone.other.db.model.CallRecord;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Constants;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CallRecordDao {
	public static final String TAG = CallRecordDao.class.getSimpleName();
	/**
	 * One shared instance, created lazily by getInstance and kept for the life of the process.
	 */
	private static CallRecordDao instance;
	private Dao<CallRecord, Integer> callRecordDao;
	private Context context;

	/**
	 * Only the first caller's context is used to build the instance; contexts passed later are
	 * ignored.
	 */
	public static CallRecordDao getInstance(Context context) {
		if (instance == null)
			instance = new CallRecordDao(context);
		return instance;
	}

	public CallRecordDao(Context context) {
		this.context = context;
		callRecordDao = DatabaseHelper.getInstance(context).getCallRecordDao();
	}

	/**
	 * Every read below filters on this value, so it must match the username stored on each row for
	 * that row to be found.
	 */
	protected String getUserIdentifier() {
		return AppSettings.getInstance().getUserName();
	}

	/**
	 * Updates a record that has an id, or creates it; returns the row count, or -1 when the
	 * database throws; errors are never rethrown.
	 */
	public int insertOrUpdate(CallRecord callRecord) {
		try {
			// A positive id marks a row that already exists; an id of zero or below always leads
			// to a create.
			if (callRecord.getId() > 0)
				return callRecordDao.update(callRecord);

			return callRecordDao.create(callRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Items are saved one at a time with no transaction, so rows saved before a failure stay
	 * saved. The outer catch only sees errors that escape insertOrUpdate, such as a null list.
	 */
	public void saveMany(List<CallRecord> items) {
		try {
			for (CallRecord c : items)
				insertOrUpdate(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Newest call first, by callDate descending. Null means the query failed, while an empty list
	 * means the user has no calls.
	 */
	public List<CallRecord> getAll() {
		try {
			QueryBuilder<CallRecord, Integer> q = callRecordDao.queryBuilder();
			q.where()
				.eq("username", getUserIdentifier());
			return q.orderBy("callDate", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same shape as getAll, narrowed to the incoming-missed record type.
	 */
	public List<CallRecord> getMissedCalls() {
		try {
			QueryBuilder<CallRecord, Integer> q = callRecordDao.queryBuilder();
			q.where()
				.eq("callRecordType", Constants.CallRecordType.IN_MISSED.getValue())
				.and()
				.eq("username", getUserIdentifier());
			return q.orderBy("callDate", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes the most recent outgoing call of the current user. It returns null both when there is
	 * none and when the query fails.
	 */
	public CallRecord getLastCallRecord() {
		try {
			QueryBuilder<CallRecord, Integer> qb = callRecordDao.queryBuilder();
			qb.where()
				.eq("callRecordType", Constants.CallRecordType.OUT.getValue())
				.and()
				.eq("username", getUserIdentifier());

			return qb.orderBy("callDate", false).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void delete(CallRecord c) {
		try {
			callRecordDao.delete(c);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * The username is taken from the argument rather than AppSettings, so the row shows up in the
     * reads above only when it equals the current user name.
     */
    public void insertNew(String countryCode, String phoneNumber, Constants.CallRecordType callRecordType
            , Constants.CallMethod callMethod, String username) {
        Log.d(TAG, String.format("insertNew; countryCode=%s; phoneNumber=%s; callRecordType=%d; callMethod=%d; username=%s"
                , countryCode, phoneNumber, callRecordType.getValue(), callMethod.getValue(), username));

        // The call time is stamped as the moment of insertion, not taken from the caller.
        CallRecord cr = new CallRecord(countryCode, phoneNumber, new Date(), callMethod.getValue()
                , callRecordType.getValue(), username);
        insertOrUpdate(cr);
    }
}
