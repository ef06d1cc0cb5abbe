/*
 * Groups the enums the app uses for call method, call record direction and language, each carrying
 * an int code. CallMethod and CallRecordType map a code back with parse, which scans the values
 * and returns null for an unknown code; Language has no such lookup.
 */
package com.telreno.phone.other.mainui;

public class Constants {

	public enum CallMethod {
		FREE_CALL(0), SIP_CALL(1), CALL_BACK(2);

		private final int value;

		CallMethod(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static CallMethod parse(int value) {
			for (CallMethod m : values()) {
				if (m.value == value) {
					return m;
				}
			}
			return null;
		}
	}

	public enum CallRecordType {
		IN(0), OUT(1), IN_MISSED(2);

		private final int value;

		CallRecordType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static CallRecordType parse(int value) {
			for (CallRecordType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return null;
		}
	}

	public enum Language {
		SIMPLIFIED_CHINESE(0), TRADITIONAL_CHINESE(1), ENGLISH(2);

		private final int value;

		Language(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
