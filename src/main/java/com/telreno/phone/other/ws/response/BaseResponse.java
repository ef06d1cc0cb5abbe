/*
 * Holds the result element that all these replies share; strict = false on the root lets unknown
 * children be skipped.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "root", strict = false)
public class BaseResponse {

	private final String TAG = BaseResponse.class.getSimpleName();
	/**
	 * Unlike subclass fields, this element is required, so Simple XML fails the read when result
	 * is absent.
	 */
	@Element
	private String result;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
