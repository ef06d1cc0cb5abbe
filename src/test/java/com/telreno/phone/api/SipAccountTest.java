/*
 * Checks one SIP account's round trip through the account content provider. The account is saved
 * with TestSupport, read back by id with the full projection, counted among all profiles, then
 * deleted by its id URI. After deletion the list is empty, and looking up the old id returns a
 * profile whose id is -1 rather than null.
 */
package com.telreno.phone.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;

import com.telreno.phone.TestSupport;
import com.telreno.phone.db.DBProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SipAccountTest {

	@Test
	public void anAccountIsStoredReadBackAndDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		long id = TestSupport.saveSipAccount(context, "8613800000001", "secret1");

		SipProfile stored = SipProfile.getProfileFromDbId(context, id, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals(id, stored.id);
		// The user digits appear unchanged inside the SIP URI that saveSipAccount builds.
		assertEquals("<sip:8613800000001@sip.provider.example>", stored.acc_id);
		assertEquals("secret1", stored.data);
		assertEquals("sip:sip.provider.example", stored.proxies[0]);
		assertTrue(stored.allow_via_rewrite);
		List<SipProfile> all = SipProfile.getAllProfiles(context, false);
		assertEquals(1, all.size());

		// The delete through the id URI must report exactly one row removed.
		assertEquals(1, context.getContentResolver().delete(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id), null, null));
		assertTrue(SipProfile.getAllProfiles(context, false).isEmpty());
		assertEquals(-1, SipProfile.getProfileFromDbId(context, id, DBProvider.ACCOUNT_FULL_PROJECTION).id);
	}
}
