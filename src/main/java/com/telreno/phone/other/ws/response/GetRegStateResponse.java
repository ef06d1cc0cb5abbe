/*
 * Exposes the optional back element's text as the state, or null when absent.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;

public class GetRegStateResponse extends BaseResponse {

	@Element(required = false)
	private String back;

	public String getState() {
		return back;
	}
}
