/*
 * Records, through ORMLite, one user's settings for a single phone entry of a contact. The key is
 * derived rather than generated: the constructor fixes it from username and phoneId, and ORMLite
 * reads and writes it through getId and setId.
 */
package com.telreno.phone.other.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's country code and default flag for one phone row of a contact, keyed by a string built
 * from username and phoneId, so that saving a new object for the same phone updates its one row.
 */
@DatabaseTable(tableName = "ContactPhone")
public class ContactPhone {

	/**
	 * useGetSet makes ORMLite use getId and setId, so the key written is always the one getId
	 * computes from username and phoneId, not the value held in the field.
	 */
	@DatabaseField(id = true, useGetSet = true)
	private String id;
	@DatabaseField
	private long phoneId;
	@DatabaseField
	private long contactId;
	@DatabaseField
	private String countryCode;
	@DatabaseField
	private String username;
	@DatabaseField
	private boolean isDefault;

	public ContactPhone() {
	}

	public ContactPhone(long phoneId, String countryCode, String username) {
		this.phoneId = phoneId;
		this.countryCode = countryCode;
		this.username = username;
		this.id = getId();
	}

	/** Username "user1" and phoneId 42 give "user1::42". */
	public String getId() {
		// A null username formats as the text "null", giving for example "null::42".
		return String.format("%s::%d", username, phoneId);
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getPhoneId() {
		return phoneId;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}
}
