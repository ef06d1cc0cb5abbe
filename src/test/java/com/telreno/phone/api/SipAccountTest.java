package com.telreno.phone.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.telreno.phone.db.DBProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SipAccountTest {

	/** Builds and saves an account the way LoginActivity.saveAccount does. */
	static long saveAccount(Context context, String user, String password) {
		SipProfile account = SipProfile.getProfileFromDbId(context, -1, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals(-1, account.id);
		account.wizard = "Expert";
		account.display_name = user;
		account.acc_id = "<sip:" + SipUri.encodeUser(user) + "@sip.provider.example>";
		account.reg_uri = "sip:sip.provider.example";
		account.proxies = new String[] { account.reg_uri };
		account.realm = "*";
		account.username = user;
		account.data = password;
		account.scheme = "Digest";
		account.transport = 3;
		account.allow_via_rewrite = true;
		account.try_clean_registers = 1;
		Uri uri = context.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
		return ContentUris.parseId(uri);
	}

	@Test
	public void anAccountIsStoredReadBackAndDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		long id = saveAccount(context, "8613800000001", "secret1");

		SipProfile stored = SipProfile.getProfileFromDbId(context, id, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals(id, stored.id);
		assertEquals("<sip:8613800000001@sip.provider.example>", stored.acc_id);
		assertEquals("secret1", stored.data);
		assertEquals("sip:sip.provider.example", stored.proxies[0]);
		assertTrue(stored.allow_via_rewrite);
		List<SipProfile> all = SipProfile.getAllProfiles(context, false);
		assertEquals(1, all.size());

		assertEquals(1, context.getContentResolver().delete(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id), null, null));
		assertTrue(SipProfile.getAllProfiles(context, false).isEmpty());
		assertEquals(-1, SipProfile.getProfileFromDbId(context, id, DBProvider.ACCOUNT_FULL_PROJECTION).id);
	}
}
