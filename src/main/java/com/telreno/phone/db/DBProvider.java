/*
 * Serves the accounts table through a content provider that matches either the whole table or one
 * row by id. Every operation passes its selection through where, which rejects unknown URIs and
 * narrows id URIs to their row. Each write notifies observers of ACCOUNT_URI, and each query
 * registers its cursor for notifications on the URI it was asked for. The table is created the
 * first time the database is opened.
 */
package com.telreno.phone.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.telreno.phone.api.SipProfile;

/**
 * The SIP accounts, in SQLite, behind SipProfile.ACCOUNT_URI and ACCOUNT_ID_URI_BASE.
 */
public class DBProvider extends ContentProvider {

	public static final String[] ACCOUNT_FULL_PROJECTION = { SipProfile.FIELD_ID, SipProfile.FIELD_WIZARD,
			SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI, SipProfile.FIELD_PROXY,
			SipProfile.FIELD_REALM, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA, SipProfile.FIELD_SCHEME,
			SipProfile.FIELD_DATATYPE, SipProfile.FIELD_TRANSPORT, SipProfile.FIELD_ALLOW_VIA_REWRITE,
			SipProfile.FIELD_TRY_CLEAN_REGISTERS };

	private static final String DATABASE_NAME = "com.telreno.phone.db";
	/**
	 * onUpgrade is empty, so raising this number leaves the existing table as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
		// "#" matches only a numeric segment, so accounts/5 maps to ACCOUNTS_ID while accounts/abc
		// matches nothing and is rejected by where.
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Because id is INTEGER PRIMARY KEY, SQLite assigns the next rowid when an insert
			// leaves it out.
			db.execSQL("CREATE TABLE " + SipProfile.ACCOUNTS_TABLE_NAME + " (" + SipProfile.FIELD_ID
					+ " INTEGER PRIMARY KEY, " + SipProfile.FIELD_WIZARD + " TEXT, "
					+ SipProfile.FIELD_DISPLAY_NAME + " TEXT, " + SipProfile.FIELD_ACC_ID + " TEXT, "
					+ SipProfile.FIELD_REG_URI + " TEXT, " + SipProfile.FIELD_PROXY + " TEXT, "
					+ SipProfile.FIELD_REALM + " TEXT, " + SipProfile.FIELD_USERNAME + " TEXT, "
					+ SipProfile.FIELD_DATA + " TEXT, " + SipProfile.FIELD_SCHEME + " TEXT, "
					+ SipProfile.FIELD_DATATYPE + " INTEGER, " + SipProfile.FIELD_TRANSPORT + " INTEGER, "
					+ SipProfile.FIELD_ALLOW_VIA_REWRITE + " INTEGER, " + SipProfile.FIELD_TRY_CLEAN_REGISTERS
					+ " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened lazily by the first
		// getReadableDatabase or getWritableDatabase call.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Narrows the selection to the row of an ACCOUNT_ID_URI_BASE/<id> uri. */
	private String where(Uri uri, String selection) {
		// For accounts/5 with selection "username='x'" this yields "id=5 AND (username='x')"; the
		// parentheses keep an OR in the caller's selection from escaping the id filter.
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return selection;
		case ACCOUNTS_ID:
			String byId = SipProfile.FIELD_ID + "=" + ContentUris.parseId(uri);
			return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection,
				where(uri, selection), selectionArgs, null, null, sortOrder);
		// Registers the cursor for change notifications on the URI it was queried with.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		where(uri, null);
		// The where call above only validates: an unknown URI has already thrown, and an id in the
		// URI is ignored, so the database picks the row id.
		long id = helper.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
		// insert returns -1 on failure; the caller then gets null and no change is announced.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values,
				where(uri, selection), selectionArgs);
		// Observers are notified even when count is 0 and nothing changed.
		getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(SipProfile.ACCOUNTS_TABLE_NAME, where(uri, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_URI, null);
		return count;
	}
}
