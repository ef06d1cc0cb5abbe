package com.telreno.phone.other.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone number of a contact, passed between screens. Two CallInfo are equal when they name
 * the same phone row.
 */
public class CallInfo implements Parcelable {

	public static final Parcelable.Creator<CallInfo> CREATOR = new Parcelable.Creator<CallInfo>() {
		public CallInfo createFromParcel(Parcel in) {
			return new CallInfo(in);
		}

		public CallInfo[] newArray(int size) {
			return new CallInfo[size];
		}
	};

	private long contactId;
	private long phoneId;
	private String displayName;
	private String countryCode;
	private String phoneNumber;
	private String phonePrefix;

	public CallInfo() {
	}

	public CallInfo(long contactId, String countryCode, String phoneNumber) {
		this.contactId = contactId;
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
	}

	private CallInfo(Parcel in) {
		contactId = in.readLong();
		phoneId = in.readLong();
		displayName = in.readString();
		countryCode = in.readString();
		phoneNumber = in.readString();
		phonePrefix = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(contactId);
		dest.writeLong(phoneId);
		dest.writeString(displayName);
		dest.writeString(countryCode);
		dest.writeString(phoneNumber);
		dest.writeString(phonePrefix);
	}

	/** Country code followed by the number; the number alone when no code is known. */
	public String getFullPhoneNum() {
		return (countryCode == null ? "" : countryCode) + (phoneNumber == null ? "" : phoneNumber);
	}

	/** The contact's name; the number itself when no contact matched. */
	public String getDisplayName() {
		return displayName != null ? displayName : getFullPhoneNum();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getPhoneId() {
		return phoneId;
	}

	public void setPhoneId(long phoneId) {
		this.phoneId = phoneId;
	}

	public void setPhonePrefix(String phonePrefix) {
		this.phonePrefix = phonePrefix;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CallInfo && ((CallInfo) o).phoneId == phoneId;
	}

	@Override
	public int hashCode() {
		return (int) (phoneId ^ (phoneId >>> 32));
	}
}
