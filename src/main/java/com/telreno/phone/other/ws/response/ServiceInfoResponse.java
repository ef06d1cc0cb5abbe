/*
 * Reads a list of named addresses from the back element, with each ROW entry giving Name and
 * Address attributes.
 */
package com.telreno.phone.other.ws.response;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class ServiceInfoResponse extends BaseResponse {
	@ElementList(required = false, name = "back")
	private List<Row> back;

	/**
	 * Returns a new empty list when back is missing, so the result is never null.
	 */
	public List<Row> getRows() {
		return back == null ? new ArrayList<Row>(0) : back;
	}

	/**
	 * Lenient: unknown content in a ROW is ignored, and a missing attribute leaves its field null.
	 */
	@Root(strict = false, name = "ROW")
	public static class Row {

		@Attribute(required = false, name = "Name")
		private String name;

		@Attribute(required = false, name = "Address")
		private String address;

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}
	}

}
