/*
 * Stores a sent message through ORMLite and also travels between components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order: id, recipient, content,
 * signature, username, then the date as a long.
 */
package com.telreno.phone.other.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One sent SMS of a user: comma-separated recipients, the text and the signature sent after it.
 */
@DatabaseTable
public class SmsHistory implements Parcelable {

	/**
	 * Android looks up this field by name to rebuild SmsHistory objects from a Parcel.
	 */
	public static final Parcelable.Creator<SmsHistory> CREATOR = new Parcelable.Creator<SmsHistory>() {
		public SmsHistory createFromParcel(Parcel in) {
			return new SmsHistory(in);
		}

		public SmsHistory[] newArray(int size) {
			return new SmsHistory[size];
		}
	};

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String recipient;
	@DatabaseField
	private String content;
	@DatabaseField
	private String signature;
	@DatabaseField
	private String username;
	@DatabaseField
	private Date sendDate;

	public SmsHistory() {
	}

	public SmsHistory(String recipient, String content, String signature, String username, Date sendDate) {
		this.recipient = recipient;
		this.content = content;
		this.signature = signature;
		this.username = username;
		this.sendDate = sendDate;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
	 * both methods, or every later value shifts.
	 */
	private SmsHistory(Parcel in) {
		id = in.readInt();
		recipient = in.readString();
		content = in.readString();
		signature = in.readString();
		username = in.readString();
		long date = in.readLong();
		// -1 stands for a null date on both the writing and the reading side.
		sendDate = date < 0 ? null : new Date(date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(recipient);
		dest.writeString(content);
		dest.writeString(signature);
		dest.writeString(username);
		dest.writeLong(sendDate == null ? -1 : sendDate.getTime());
	}

	/** The text as sent: the content, then the signature when there is one. */
	public String getFullContent() {
		// With content "Hi" and signature "Bob" this returns "Hi Bob"; with a null or empty
		// signature it returns just "Hi".
		return TextUtils.isEmpty(signature) ? content : content + " " + signature;
	}

	public int getId() {
		return id;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getContent() {
		return content;
	}

	public String getSignature() {
		return signature;
	}

	public Date getSendDate() {
		return sendDate;
	}
}
