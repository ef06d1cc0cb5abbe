/*
 * Backs the contacts authority with one in-memory SQLite table named data, holding one row per
 * phone number. install registers the provider and fills the rows. query maps each supported URI
 * path to that table, to a per-contact grouped view or to an exact number match, then adds the
 * caller's selection. Writes are ignored.
 */
package com.telreno.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's contacts, which the host supplies: a few contacts with their phones in an
 * in-memory SQLite table, answering the queries the app makes on the com.android.contacts
 * authority (phones, a contact and its data, phone look-up).
 */
public class FakeContactsProvider extends ContentProvider {

	/**
	 * Derives one contact row per contact_id by grouping phone rows. SQLite takes the ungrouped
	 * columns from one row of the group, which holds because install gives every row of a contact
	 * the same lookup and name.
	 */
	private static final String CONTACTS = "(SELECT contact_id AS _id, lookup, display_name, photo_id FROM data"
			+ " GROUP BY contact_id)";

	private SQLiteDatabase db;

	/** Registers the provider with the given contacts: each {contactId, name, number...}. */
	public static FakeContactsProvider install(String[]... contacts) {
		FakeContactsProvider provider = Robolectric.setupContentProvider(FakeContactsProvider.class,
				"com.android.contacts");
		// Row ids start at 100 and rise across all contacts, so each phone row gets a unique _id.
		// Example: install({"1","Ann","111","222"}) adds rows 100 and 101, both with contact_id 1
		// and lookup lookup1.
		long phoneId = 100;
		for (String[] contact : contacts) {
			// Index 0 is the contact id, index 1 the name, and every later entry one number. A
			// contact given no numbers adds no row, so it does not exist for queries.
			for (int i = 2; i < contact.length; i++) {
				ContentValues v = new ContentValues();
				v.put("_id", phoneId++);
				v.put("contact_id", Long.parseLong(contact[0]));
				v.put("lookup", "lookup" + contact[0]);
				v.put("display_name", contact[1]);
				v.put("data1", contact[i]);
				v.put("data2", Phone.TYPE_MOBILE);
				v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
				provider.db.insert("data", null, v);
			}
		}
		return provider;
	}

	@Override
	public boolean onCreate() {
		// create(null) opens a database in memory only, so each provider instance starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT,"
				+ " data1 TEXT, data2 INTEGER, data3 TEXT, mimetype TEXT, photo_id INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A URI with no path segments makes get(0) throw.
		List<String> path = uri.getPathSegments();
		String table;
		String where;
		if (path.get(0).equals("data")) {
			table = "data";
			where = null;
		} else if (path.get(0).equals("phone_lookup")) {
			// The number must match the stored text exactly, so a formatted number does not match
			// a bare one. sqlEscapeString quotes the path segment for the SQL.
			table = "(SELECT contact_id AS _id, display_name, data1 FROM data)";
			where = "data1 = " + android.database.DatabaseUtils.sqlEscapeString(path.get(1));
		} else {
			// contacts/<id>[/data|/photo] or contacts/lookup/<key>/<id>[/...]
			int idIndex = path.get(1).equals("lookup") ? 3 : 1;
			String id = path.get(idIndex);
			String rest = path.size() > idIndex + 1 ? path.get(idIndex + 1) : "";
			if (rest.equals("data")) {
				table = "data";
				where = "contact_id = " + Long.parseLong(id);
			} else if (rest.isEmpty()) {
				table = CONTACTS;
				where = "_id = " + Long.parseLong(id);
			} else {
				// Any other sub-path, such as photo, returns a null cursor to the caller.
				return null;
			}
		}
		// The caller's selection is ANDed after the path's own filter and wrapped in parentheses,
		// so an OR inside it cannot widen the match.
		if (selection != null) {
			where = where == null ? selection : where + " AND (" + selection + ")";
		}
		return db.query(table, projection, where, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
