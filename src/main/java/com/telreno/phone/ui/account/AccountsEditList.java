/*
 * Lists the stored SIP accounts. onCreate queries the account table once and binds each row's
 * display name and account id to a two-line list item. The cursor stays open for the adapter while
 * the activity lives and is closed in onDestroy.
 */
package com.telreno.phone.ui.account;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.telreno.phone.R;
import com.telreno.phone.api.SipProfile;

/** The stored SIP accounts: display name and account id of each. */
public class AccountsEditList extends Activity {

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_accounts_list);
		// The id column is renamed _id because CursorAdapter requires a column of that name. The
		// query has no selection, so every stored account is listed.
		cursor = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { SipProfile.FIELD_ID + " AS _id",
				SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_ACC_ID }, null, null, null);
		((ListView) findViewById(R.id.accountsListView)).setAdapter(new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_2, cursor, new String[] { SipProfile.FIELD_DISPLAY_NAME,
						SipProfile.FIELD_ACC_ID }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onDestroy() {
		// Closes the cursor opened in onCreate, before the superclass tears the activity down.
		cursor.close();
		super.onDestroy();
	}

	public void onClick(View v) {
		// Only btn_left acts; clicks on any other view are ignored.
		if (v.getId() == R.id.btn_left) {
			finish();
		}
	}
}
