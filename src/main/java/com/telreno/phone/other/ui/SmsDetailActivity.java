/*
 * Shows one stored SMS record, passed in the launching intent under "smsHistory": its recipients
 * resolved to contact names, and its full text. onCreate splits the comma-separated recipient
 * field and runs each number through getCallInfoByPhoneNumber, which normalises it with
 * libphonenumber and looks it up in the device contacts. Forward and resend both send the record
 * as a local broadcast to receivers registered for Menu1Activity's action, then return to SipHome.
 * Delete removes the row by id and closes the screen. The smsHistory field is set once in onCreate
 * and read by every action.
 */
package com.telreno.phone.other.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.telreno.phone.R;
import com.telreno.phone.other.db.SmsHistoryDao;
import com.telreno.phone.other.db.model.SmsHistory;
import com.telreno.phone.other.mainui.Menu1Activity;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.ui.SipHome;

public class SmsDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView recipientTextView;
	private TextView contentTextView;
	private SmsHistory smsHistory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sms_detail);
		
		// The extra is required: if it is absent, smsHistory is null and the split below throws.
		smsHistory = getIntent().getParcelableExtra("smsHistory");
		
		recipientTextView = (TextView) findViewById(R.id.recipient);
		contentTextView = (TextView) findViewById(R.id.content);
		
		String recipientString = "";
		
		CallInfo callInfo = null;
		
		// For example, "111,222" gives two lookups and the text "Name1, Name2". The empty-string
		// check keeps the separator off the first name.
		String[] recipients = smsHistory.getRecipient().split(",");
		for (String recipient : recipients) {
			callInfo = getCallInfoByPhoneNumber(recipient);
			if (recipientString.equals("")) {
				recipientString += callInfo.getDisplayName();
			} else {
				recipientString += ", " + callInfo.getDisplayName();
			}
		}
		
		recipientTextView.setText(recipientString);
		contentTextView.setText(smsHistory.getFullContent());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			onBackPressed();
			break;
		case R.id.forwardButton:
			forwardSms();
			break;
		case R.id.resendButton:
			resendSms();
			break;
		case R.id.deleteButton:
			deleteSms();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void forwardSms(){
		Intent data=new Intent(); 
	    // LocalBroadcastManager delivers only to receivers registered in this process for
	    // Menu1Activity.INTENT_FILTER_ACTION. KEY_ACTION tells them to forward rather than resend.
	    data.setAction(Menu1Activity.INTENT_FILTER_ACTION);
	    data.putExtra(Menu1Activity.KEY_ACTION, Menu1Activity.ACTION_FORWARD);
	    data.putExtra(Menu1Activity.KEY_SMS_HISTORY, smsHistory);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(data);
	    
	    Intent intent=new Intent(this,SipHome.class); 
	    // CLEAR_TOP finishes any activities stacked above an existing SipHome, including this one,
	    // so the user lands back on that screen.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}
	
	/**
	 * Identical to forwardSms except that KEY_ACTION carries ACTION_RESEND.
	 */
	private void resendSms(){
		Intent data=new Intent(); 
	    data.setAction(Menu1Activity.INTENT_FILTER_ACTION);
	    data.putExtra(Menu1Activity.KEY_ACTION, Menu1Activity.ACTION_RESEND);
	    data.putExtra(Menu1Activity.KEY_SMS_HISTORY, smsHistory);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(data);
	    
	    Intent intent=new Intent(this,SipHome.class); 
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}
	
	private void deleteSms(){
		// Only the stored row is removed. SmsHistoryActivity reloads from the DAO in onResume, so
		// the entry is gone from its list on return.
		SmsHistoryDao.getInstance(SmsDetailActivity.this).deleteById(smsHistory.getId());
		finish();
	}
	
	/**
	 * Returns a CallInfo whose number is the national part when parsing succeeds and the raw
	 * string otherwise. Display name and contact id are filled only when a contact matches;
	 * otherwise they keep whatever a new CallInfo holds.
	 */
	private CallInfo getCallInfoByPhoneNumber(String phoneNumber) {
		CallInfo callInfo = new CallInfo();
		callInfo.setPhoneNumber(phoneNumber);
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			// The "+" makes libphonenumber read the leading digits as a country code, so no
			// default region is needed. For example, "8613800138000" gives country code 86 and
			// national number 13800138000.
			Phonenumber.PhoneNumber phone = phoneUtil.parse("+" + phoneNumber, null);
			if (phone != null) {
				callInfo.setCountryCode(String.valueOf(phone.getCountryCode()));
				callInfo.setPhoneNumber(String.valueOf(phone.getNationalNumber()));
			}
		} catch (NumberParseException e) {
			// unparsable numbers are looked up as given
		}
		
		// The lookup uses the national number when parsing succeeded, so the country code is not
		// part of the contact match.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				Uri.encode(callInfo.getPhoneNumber()));
		
		Cursor cursor = getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID, 
				ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		
		try {
			// When several contacts share the number, only the first row returned is used.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				callInfo.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
				callInfo.setContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));
			}
		} finally {
			// Closing happens in finally, so the cursor is released even if reading a column
			// throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return callInfo;
	}

}
