/*
 * Reads user balance and expiry strings from an optional back element that ignores unknown
 * children.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

public class YeePayApiResponse extends BaseResponse {

	@Element(required = false)
	private Back back;

	@Root(strict = false)
	public static class Back {

		/**
		 * 用戶結餘
		 */
		@Element(name = "userbalance", required = false)
		private String userBalance;

		/**
		 * 有效日期
		 */
		@Element(name = "expirydate", required = false)
		private String expiryDate;
	}

	/**
	 * Empty string without back; null if back lacks userbalance. getExpiryDate follows the same
	 * rule.
	 */
	public String getUserBalance() {
		return back == null ? "" : back.userBalance;
	}

	public String getExpiryDate() {
		return back == null ? "" : back.expiryDate;
	}
}
