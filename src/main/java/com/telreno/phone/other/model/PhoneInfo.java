package com.telreno.phone.other.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone row of the contact-detail screen.
 */
public class PhoneInfo implements Parcelable {

	public static final Parcelable.Creator<PhoneInfo> CREATOR = new Parcelable.Creator<PhoneInfo>() {
		public PhoneInfo createFromParcel(Parcel in) {
			return new PhoneInfo(in);
		}

		public PhoneInfo[] newArray(int size) {
			return new PhoneInfo[size];
		}
	};

	private long phoneId;
	private long contactId;
	private String countryCode;
	private String phoneNumber;
	private int phoneType;
	private String phoneLabel;
	private boolean isDefault;

	public PhoneInfo(long phoneId, String countryCode, String phoneNumber) {
		this.phoneId = phoneId;
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
	}

	public PhoneInfo(long phoneId, String countryCode, String phoneNumber, int phoneType, String phoneLabel) {
		this(phoneId, countryCode, phoneNumber);
		this.phoneType = phoneType;
		this.phoneLabel = phoneLabel;
	}

	private PhoneInfo(Parcel in) {
		phoneId = in.readLong();
		contactId = in.readLong();
		countryCode = in.readString();
		phoneNumber = in.readString();
		phoneType = in.readInt();
		phoneLabel = in.readString();
		isDefault = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(phoneId);
		dest.writeLong(contactId);
		dest.writeString(countryCode);
		dest.writeString(phoneNumber);
		dest.writeInt(phoneType);
		dest.writeString(phoneLabel);
		dest.writeInt(isDefault ? 1 : 0);
	}

	/**
	 * Country code and number: "+" in front when withPlus, a space between the two when
	 * withSpace. (false, false) gives e.g. "8613800000000".
	 */
	public String getFullPhoneNum(boolean withPlus, boolean withSpace) {
		return (withPlus ? "+" : "") + (countryCode == null ? "" : countryCode) + (withSpace ? " " : "") + phoneNumber;
	}

	public long getPhoneId() {
		return phoneId;
	}

	public long getContactId() {
		return contactId;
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

	public int getPhoneType() {
		return phoneType;
	}

	public String getPhoneLabel() {
		return phoneLabel;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
