package com.telreno.phone.other.ws.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's phone-book contacts that are app users, read from JSON: each entry with its contact
 * id, name and phones (number, country code, app account, online state).
 */
public class PbkDownloadAccountResponse extends BaseResponse {

	private List<Entry> entryList;

	public List<Entry> getEntryList() {
		return entryList;
	}

	public static class Entry {
		private long id;
		private String displayName;
		private List<Phone> phoneList;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public List<Phone> getPhoneList() {
			return phoneList;
		}

		public void setPhoneList(List<Phone> phoneList) {
			this.phoneList = phoneList;
		}
	}

	public static class Phone {
		private String phone;
		private String countryCode;
		@SerializedName("viviacc")
		private String telrenoAccount;
		private boolean isOnline;

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getCountryCode() {
			return countryCode;
		}

		public void setCountryCode(String countryCode) {
			this.countryCode = countryCode;
		}

		public String getTelrenoAccount() {
			return telrenoAccount;
		}

		public void setTelrenoAccount(String telrenoAccount) {
			this.telrenoAccount = telrenoAccount;
		}

		public boolean isOnline() {
			return isOnline;
		}

		public void setOnline(boolean online) {
			isOnline = online;
		}
	}
}
