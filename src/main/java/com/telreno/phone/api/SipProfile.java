/*
 * Maps one SIP account between the accounts content provider and plain public fields. Reading goes
 * through the private Cursor constructor, which tolerates columns left out of a projection by
 * giving null or 0. Writing goes through getDbContentValues. The proxy list is kept in the
 * database as one string joined with "|" and split back into an array on read.
 */
package com.telreno.phone.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One SIP account, a row of the accounts table behind ACCOUNT_URI.
 */
public class SipProfile {

	public static final String AUTHORITY = "com.telreno.phone.db";
	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");

	public static final String FIELD_ID = "id";
	public static final String FIELD_WIZARD = "wizard";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_TRANSPORT = "transport";
	public static final String FIELD_ALLOW_VIA_REWRITE = "allow_via_rewrite";
	public static final String FIELD_TRY_CLEAN_REGISTERS = "try_clean_registers";

	private static final String PROXIES_SEPARATOR = "|";

	/**
	 * -1 marks a profile not yet stored; getDbContentValues then leaves the id out so the database
	 * assigns one.
	 */
	public long id = -1;
	public String wizard;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	/**
	 * Null, not an empty array, when the stored proxy column is empty or was not fetched.
	 */
	public String[] proxies;
	public String realm;
	public String username;
	public String data;
	public String scheme;
	public int datatype;
	public int transport;
	public boolean allow_via_rewrite;
	public int try_clean_registers;

	public SipProfile() {
	}

	private SipProfile(Cursor c) {
		// Unlike the other columns, id is read without a missing-column check, so any projection
		// given to this constructor must include FIELD_ID.
		id = c.getLong(c.getColumnIndex(FIELD_ID));
		wizard = string(c, FIELD_WIZARD);
		display_name = string(c, FIELD_DISPLAY_NAME);
		acc_id = string(c, FIELD_ACC_ID);
		reg_uri = string(c, FIELD_REG_URI);
		String proxy = string(c, FIELD_PROXY);
		// The separator is escaped because TextUtils.split takes a regular expression, where a
		// bare | would match the empty string; "a|b" gives {"a", "b"}.
		proxies = TextUtils.isEmpty(proxy) ? null : TextUtils.split(proxy, "\\" + PROXIES_SEPARATOR);
		realm = string(c, FIELD_REALM);
		username = string(c, FIELD_USERNAME);
		data = string(c, FIELD_DATA);
		scheme = string(c, FIELD_SCHEME);
		datatype = integer(c, FIELD_DATATYPE);
		transport = integer(c, FIELD_TRANSPORT);
		// Stored as 0 or 1; any non-zero value reads back as true.
		allow_via_rewrite = integer(c, FIELD_ALLOW_VIA_REWRITE) != 0;
		try_clean_registers = integer(c, FIELD_TRY_CLEAN_REGISTERS);
	}

	/**
	 * Returns null for a column the projection left out, instead of calling getString with index
	 * -1.
	 */
	private static String string(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? null : c.getString(i);
	}

	/**
	 * A missing column reads as 0, which for allow_via_rewrite means false.
	 */
	private static int integer(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? 0 : c.getInt(i);
	}

	/** The profile stored under id; with no such row a new profile whose id is -1. */
	public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection) {
		// A negative id skips the query entirely, and a null cursor or empty result is treated the
		// same as no row.
		SipProfile profile = new SipProfile();
		if (id >= 0) {
			Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id), projection,
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					profile = new SipProfile(c);
				}
				c.close();
			}
		}
		return profile;
	}

	public static ArrayList<SipProfile> getAllProfiles(Context ctx, boolean onlyActive) {
		ArrayList<SipProfile> profiles = new ArrayList<SipProfile>();
		// A null projection fetches every column, so the Cursor constructor fills all fields; rows
		// come back in ascending id.
		Cursor c = ctx.getContentResolver().query(ACCOUNT_URI, null, null, null, FIELD_ID + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				profiles.add(new SipProfile(c));
			}
			c.close();
		}
		return profiles;
	}

	/**
	 * The inverse of the Cursor constructor: proxies {"a", "b"} are stored as "a|b" and split back
	 * into the same array on read.
	 */
	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		if (id != -1) {
			args.put(FIELD_ID, id);
		}
		args.put(FIELD_WIZARD, wizard);
		args.put(FIELD_DISPLAY_NAME, display_name);
		args.put(FIELD_ACC_ID, acc_id);
		args.put(FIELD_REG_URI, reg_uri);
		args.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		args.put(FIELD_REALM, realm);
		args.put(FIELD_USERNAME, username);
		args.put(FIELD_DATA, data);
		args.put(FIELD_SCHEME, scheme);
		args.put(FIELD_DATATYPE, datatype);
		args.put(FIELD_TRANSPORT, transport);
		args.put(FIELD_ALLOW_VIA_REWRITE, allow_via_rewrite ? 1 : 0);
		args.put(FIELD_TRY_CLEAN_REGISTERS, try_clean_registers);
		return args;
	}
}
