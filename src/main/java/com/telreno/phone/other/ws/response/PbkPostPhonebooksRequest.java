package com.telreno.phone.other.ws.response;

import java.util.List;

/**
 * The phone book a user uploads, sent as JSON: the account, its password, the phone id and
 * the entries in the shape PbkDownloadAccountResponse reads them back.
 */
public class PbkPostPhonebooksRequest {

	private final String account;
	private final String verify;
	private final String phoneId;
	private final List<PbkDownloadAccountResponse.Entry> entryList;

	public PbkPostPhonebooksRequest(String account, String verify, String phoneId,
			List<PbkDownloadAccountResponse.Entry> entryList) {
		this.account = account;
		this.verify = verify;
		this.phoneId = phoneId;
		this.entryList = entryList;
	}
}
