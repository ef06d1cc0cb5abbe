/*
 * Reads success and fail counts from an optional back element; both getters return 0 without back.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

public class SendSMSResponse extends BaseResponse {
	@Element(required = false)
	private Back back;

	public int getSuccess() {
		return back == null ? 0 : back.success;
	}

	public int getFail() {
		return back == null ? 0 : back.fail;
	}

	/**
	 * Lenient: extra children are ignored, and a missing Success or Fail leaves that int at 0.
	 */
	@Root(strict = false)
	public static class Back {
		@Element(name = "Success", required = false)
		private int success;
		@Element(name = "Fail", required = false)
		private int fail;
	}
}
