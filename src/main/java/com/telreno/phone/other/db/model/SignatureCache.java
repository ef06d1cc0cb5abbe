/*
 * An ORMLite row holding one signature text with its owner and last-use time. value and
 * lastUpdated have setters, so an existing row can be changed in place, while username is set only
 * by the constructor.
 */
package com.telreno.phone.other.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A signature a user has put under an SMS, with when it was last used.
 */
@DatabaseTable
public class SignatureCache {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String value;
	@DatabaseField
	private String username;
	@DatabaseField
	private Date lastUpdated;

	public SignatureCache() {
	}

	public SignatureCache(String value, String username, Date lastUpdated) {
		this.value = value;
		this.username = username;
		this.lastUpdated = lastUpdated;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
