/*
 * Checks that SmsHistory and CallInfo keep their ids and fields when written to an Android Parcel
 * and read back. roundTrip writes the value, rewinds the parcel to position 0 so the creator reads
 * from the start, builds the copy and recycles the parcel.
 */
package com.telreno.phone.other.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.telreno.phone.other.db.model.SmsHistory;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	@Test
	public void smsHistoryAndCallInfoKeepTheirIdsThroughAParcel() {
		SmsHistory sms = new SmsHistory("8613900000000", "hello", "sig", "8613800000001", new Date(5000));
		// No id goes to the constructor, so it is set by reflection. Getting 42 back proves the id
		// is written to and read from the parcel.
		ReflectionHelpers.setField(sms, "id", 42);
		SmsHistory smsCopy = roundTrip(sms, SmsHistory.CREATOR);
		assertEquals(42, smsCopy.getId());
		assertEquals("8613900000000", smsCopy.getRecipient());
		assertEquals(sms.getFullContent(), smsCopy.getFullContent());

		CallInfo info = new CallInfo(3, "86", "13900000000");
		info.setPhoneId(7);
		info.setDisplayName("Li Lei");
		CallInfo infoCopy = roundTrip(info, CallInfo.CREATOR);
		assertEquals(3, infoCopy.getContactId());
		assertEquals(7, infoCopy.getPhoneId());
		assertEquals("Li Lei", infoCopy.getDisplayName());
		assertEquals("86", infoCopy.getCountryCode());
		// equals is checked after the single fields, so a copy that matches field by field must
		// also compare equal as a whole.
		assertEquals(info, infoCopy);
	}
}
