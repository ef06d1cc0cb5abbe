/*
 * Holds one cached contact mapping for one user: a device contact id with a country code, a phone
 * number and a vivi account. The primary key is a string that getId computes as
 * username::contactId, so two users can cache the same contact while one user has at most one row
 * per contact. The class also travels between components as a Parcelable, writing and reading its
 * fields in the same order.
 */
package com.telreno.phone.other.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TelrenoContact implements Parcelable {
	
	public static final Parcelable.Creator<TelrenoContact> CREATOR = new Parcelable.Creator<TelrenoContact>() {
		public TelrenoContact createFromParcel(Parcel in) {
			return new TelrenoContact(in);
		}

		public TelrenoContact[] newArray(int size) {
			return new TelrenoContact[size];
		}
	};
	
	@DatabaseField
	private long contactId;
	@DatabaseField
	private String username;
	@DatabaseField
	private String countryCode;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String viviAccount;
	/**
	 * useGetSet makes ORMLite read the key through getId, so the stored key follows username and
	 * contactId even after setId. Changing either field makes createOrUpdate insert a new row
	 * rather than update the old one.
	 */
	@DatabaseField(id=true, useGetSet=true)
	private String id;

	public TelrenoContact() {}
	
    public TelrenoContact(long contactId, String username, String countryCode, String phone, String viviAccount) {
    	this.contactId = contactId;
    	this.username = username;
    	this.countryCode = countryCode;
    	this.phone = phone;
    	this.viviAccount = viviAccount;
    	// Must run after username and contactId are set: username "u1" with contactId 42 gives
    	// "u1::42", and a null username gives "null::42".
    	this.id = this.getId();
    }
    
    public TelrenoContact(Parcel in) {
    	readFromParcel(in);
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeLong(contactId);
		dest.writeString(username);
		dest.writeString(countryCode);
		dest.writeString(phone);
		dest.writeString(viviAccount);			
	}
	
	private void readFromParcel(Parcel in) {
		id = in.readString();
		contactId = in.readLong();
		username = in.readString();
		countryCode = in.readString();
		phone = in.readString();
		viviAccount = in.readString();
	}
	
	public String getId() {
		return String.format("%s::%d", username, contactId);
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getViviAccount() {
		return viviAccount;
	}

	public void setViviAccount(String viviAccount) {
		this.viviAccount = viviAccount;
	}
}
