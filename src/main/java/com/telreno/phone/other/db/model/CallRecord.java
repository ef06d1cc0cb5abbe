/*
 * Describes one row of the call-record table for ORMLite and lets a record travel between Android
 * components as a Parcelable. writeToParcel and readFromParcel must keep the same field order,
 * since a Parcel gives values back by position. The generated id is not written to the parcel, so
 * a record rebuilt from a parcel has id 0.
 */
package com.telreno.phone.other.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class CallRecord implements Parcelable{
	
	/**
	 * Android calls this to rebuild records; createFromParcel hands the parcel to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<CallRecord> CREATOR = new Parcelable.Creator<CallRecord>() {
		public CallRecord createFromParcel(Parcel in) {
			return new CallRecord(in);
		}

		public CallRecord[] newArray(int size) {
			return new CallRecord[size];
		}
	};
	
	/**
	 * Filled in by the database when the record is created; it stays 0 until the record is stored.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String countryCode;
	@DatabaseField
	private String phoneNumber;
	@DatabaseField
	private Date callDate;
	@DatabaseField
	private int callMethod;
	@DatabaseField
	private int callRecordType;
	@DatabaseField
	private String username;
	
	/**
	 * ORMLite uses this no-argument constructor when it builds records from query rows.
	 */
	public CallRecord() {}
	
	public CallRecord(String countryCode, 
			String phoneNumber, 
			Date callDate, 
			int callMethod, 
			int callRecordType,
			String username) {
		
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		this.callDate = callDate;
		this.callMethod = callMethod;
		this.callRecordType = callRecordType;
		this.username = username;
	}
	
	/**
	 * Restores the fields in writeToParcel order and leaves id at 0.
	 */
	public CallRecord(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(countryCode);
		dest.writeString(phoneNumber);
		// The Date goes through the Serializable path, which also carries a null callDate.
		dest.writeSerializable(callDate);
		dest.writeInt(callMethod);
		dest.writeInt(callRecordType);
		dest.writeString(username);
	}
	
	private void readFromParcel(Parcel in) {
		countryCode = in.readString();
		phoneNumber = in.readString();
		callDate = (Date)in.readSerializable();
		callMethod = in.readInt();
		callRecordType = in.readInt();
		username = in.readString();
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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

	public Date getCallDate() {
		return callDate;
	}

	public void setCallDate(Date callDate) {
		this.callDate = callDate;
	}

	public int getCallMethod() {
		return callMethod;
	}

	public void setCallMethod(int callMethod) {
		this.callMethod = callMethod;
	}

	public int getCallRecordType() {
		return callRecordType;
	}

	public void setCallRecordType(int callRecordType) {
		this.callRecordType = callRecordType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}		
}
