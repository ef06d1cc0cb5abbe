/*
 * Maps a calling-card recharge reply whose optional back element holds user balance, expiry date
 * and card balance as raw strings. Each getter returns an empty string if back is missing, and
 * null if back exists but lacks its element.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;

public class RechargeCallingCardResponse extends BaseResponse {

	@Element(required = false)
	private Back back;

	public Back getBack() {
		return back;
	}

	/**
	 * Replaces the parsed payload, so all three getters then read the new back.
	 */
	public void setBack(Back back) {
		this.back = back;
	}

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

		/**
		 * 充值卡结余
		 */
		@Element(name = "cardbalance", required = false)
		private String cardBalance;
	}

	public String getUserBalance() {
		return back == null ? "" : back.userBalance;
	}

	public String getExpiryDate() {
		return back == null ? "" : back.expiryDate;
	}

	public String getCardBalance() {
		return back == null ? "" : back.cardBalance;
	}
}
