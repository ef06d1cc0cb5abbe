/*
 * Turns the optional back text into a yes/no user flag.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;

public class IsTelrenoUserResponse extends BaseResponse {

	@Element(required = false)
	private String back;

	/**
	 * "Y" or "Yes" gives true; null, "N" or "y" gives false.
	 */
	public boolean isTelrenoUser() {
		return back != null && back.startsWith("Y");
	}

}
