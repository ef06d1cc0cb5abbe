/*
 * An ORMLite row pairing a contact id with a username. The generated id is private and has no
 * getter, so callers see only contactId.
 */
package com.telreno.phone.other.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A contact that a user has marked as a favourite.
 */
@DatabaseTable
public class FavoriteContact {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private long contactId;
	@DatabaseField
	private String username;

	public FavoriteContact() {
	}

	public FavoriteContact(long contactId, String username) {
		this.contactId = contactId;
		this.username = username;
	}

	public long getContactId() {
		return contactId;
	}
}
