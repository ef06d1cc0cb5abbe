/*
 * Maps a reply whose optional back element holds currency and exchange strings; each getter
 * returns an empty string when back is absent, but null when back lacks that element.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;

public class ApiRatesResponse extends BaseResponse {

	@Element(required = false)
	private Back back;

	public Back getBack() {
		return back;
	}

	public String getCurrency() {
		return back == null ? "" : back.currency;
	}

	public String getExchange() {
		return back == null ? "" : back.exchange;
	}

	public static class Back {

		@Element(required = false)
		private String currency;

		/**
		 * 最新汇率
		 */
		@Element(required = false)
		private String exchange;

	}

}
