package com.telreno.phone.other.ws.response;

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

	/** One phone of an entry: the same fields and JSON keys as an online-account phone. */
	public static class Phone extends PbkGetOnlineAccountResponse.Phone {
	}
}
