/*
 * Reads a phoneid element nested in an optional back element; getPhoneId returns an empty string
 * without back, but null if phoneid is missing.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;

public class GetPhoneIdResponse extends BaseResponse {

	@Element(required = false)
	private Back back;

	public Back getBack() {
		return back;
	}

	public static class Back {

		@Element(name = "phoneid", required = false)
		private String phoneId;

	}

	public String getPhoneId() {
		return back == null ? "" : back.phoneId;
	}
}
