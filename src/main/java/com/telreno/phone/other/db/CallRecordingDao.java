/*
 * Wraps the ORMLite DAO for call-recording rows in a lazily created shared instance built from
 * DatabaseHelper. Reads are filtered by the AppSettings user name. Each operation logs a database
 * error and carries on instead of throwing.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.telreno.phone.other.db.model.CallRecording;
import com.telreno.phone.other.mainui.AppSettings;

import java.sql.SQLException;
import java.util.List;

public class CallRecordingDao {
	private static CallRecordingDao instance;
	private Dao<CallRecording, Integer> callRecordingDao;
	private final String TAG = "CallRecordingDao";

	/**
	 * The first caller's context builds the instance; later contexts are ignored.
	 */
	public static CallRecordingDao getInstance(Context context) {
		if (instance == null)
			instance = new CallRecordingDao(context);
		return instance;
	}
	
	protected CallRecordingDao(Context context) {
		callRecordingDao = DatabaseHelper.getInstance(context).getCallRecordingDao();
	}

	protected String getUserIdentifier() {
		return AppSettings.getInstance().getUserName();
	}

	/**
	 * Rows whose username equals the current user, in no set order. The result is null when the
	 * query fails.
	 */
	public List<CallRecording> getAll() {
		List<CallRecording> callRecordings = null;
		try {
			callRecordings = callRecordingDao.queryForEq("username", getUserIdentifier());
		} catch (SQLException e) {
			Log.e(TAG, "error on getAll()", e);
		}
		return callRecordings;
	}

	/**
	 * ORMLite decides between insert and update from the object's id, so the username is not
	 * checked here.
	 */
	public void createOrUpdate(CallRecording callRecording) {
		try {
			callRecordingDao.createOrUpdate(callRecording);
		} catch (SQLException e) {
			Log.e(TAG, "error on createOrUpdate()", e);
		}
	}

	/**
	 * Deletes by id alone, with no username filter, unlike the reads.
	 */
	public void deleteById(int id) {
		try {
			callRecordingDao.deleteById(id);
		} catch (SQLException e) {
			Log.e(TAG, "error on deleteById()", e);
		}
	}
}
