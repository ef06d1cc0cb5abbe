package com.telreno.phone.other.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user who has just logged in, sent with the login event.
 */
public class User implements Parcelable {

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in.readString(), in.readString(), in.readString());
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	private final String countryCode;
	private final String phoneNumber;
	private final String password;

	public User(String countryCode, String phoneNumber, String password) {
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		this.password = password;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(countryCode);
		dest.writeString(phoneNumber);
		dest.writeString(password);
	}
}
