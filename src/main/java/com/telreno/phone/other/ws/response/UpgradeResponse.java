/*
 * Reads version, URL and description strings from an optional back element, ignoring unknown
 * children. Each getter returns an empty string when back is absent and null when back lacks that
 * element.
 */
package com.telreno.phone.other.ws.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

public class UpgradeResponse extends BaseResponse {

	@Element(required = false)
	private Back back;

	@Root(strict = false)
	public static class Back {

		/**
		 * 软件版本
		 */
		@Element(required = false)
		private String softVersion;

		@Element(required = false)
		private String softUrl;

		@Element(required = false)
		private String softDescription;

	}

	public String getSoftVersion() {
		return back == null ? "" : back.softVersion;
	}

	public String getSoftDescription() {
		return back == null ? "" : back.softDescription;
	}

	public String getSoftUrl() {
		return back == null ? "" : back.softUrl;
	}

}
