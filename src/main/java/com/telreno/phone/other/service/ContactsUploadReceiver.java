package com.telreno.phone.other.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.telreno.phone.other.db.ContactPhoneDao;
import com.telreno.phone.other.db.model.ContactPhone;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.response.PbkDownloadAccountResponse;
import com.telreno.phone.other.ws.response.PbkPostPhonebooksRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the phone's contacts to the web service, so that it can tell which of them are app
 * users; and keeps a repeating alarm that sends the same upload later.
 */
public class ContactsUploadReceiver extends BroadcastReceiver {

	private static final String TAG = "ContactsUploadReceiver";
	private static final String PREFIX = "com.telreno.phone.other.service.";
	public static final String ACTION_START_CONTACTS_UPLOAD = PREFIX + "ACTION_START_CONTACTS_UPLOAD";
	public static final String ACTION_REGISTER_ALARM = PREFIX + "ACTION_REGISTER_ALARM";
	public static final String ACTION_UNREGISTER_ALARM = PREFIX + "ACTION_UNREGISTER_ALARM";
	public static final String KEY_USERNAME = PREFIX + "KEY_USERNAME";
	public static final String KEY_USERPASS = PREFIX + "KEY_USERPASS";
	public static final String KEY_PHONEID = PREFIX + "KEY_PHONEID";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_START_CONTACTS_UPLOAD.equals(action)) {
			final Context appContext = context.getApplicationContext();
			final PendingResult pending = goAsync();
			final PbkPostPhonebooksRequest request = new PbkPostPhonebooksRequest(intent.getStringExtra(KEY_USERNAME),
					intent.getStringExtra(KEY_USERPASS), intent.getStringExtra(KEY_PHONEID), readContacts(appContext));
			new Thread("ContactsUpload") {
				@Override
				public void run() {
					WebServiceHelper.pbkPostPhonebooks(request);
					pending.finish();
				}
			}.start();
		} else if (ACTION_REGISTER_ALARM.equals(action)) {
			alarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
					uploadIntent(context, intent));
		} else if (ACTION_UNREGISTER_ALARM.equals(action)) {
			alarmManager(context).cancel(uploadIntent(context, intent));
		}
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/** The upload broadcast the alarm sends, with the account of the alarm's intent. */
	private static PendingIntent uploadIntent(Context context, Intent alarm) {
		Intent upload = new Intent(ACTION_START_CONTACTS_UPLOAD).setPackage(context.getPackageName());
		upload.putExtra(KEY_USERNAME, alarm.getStringExtra(KEY_USERNAME));
		upload.putExtra(KEY_USERPASS, alarm.getStringExtra(KEY_USERPASS));
		upload.putExtra(KEY_PHONEID, alarm.getStringExtra(KEY_PHONEID));
		return PendingIntent.getBroadcast(context, 0, upload, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The phone's contacts with their numbers. A number takes the country code chosen for it in the
	 * app, else the user's own.
	 */
	private static List<PbkDownloadAccountResponse.Entry> readContacts(Context context) {
		Map<Long, PbkDownloadAccountResponse.Entry> entries = new LinkedHashMap<Long, PbkDownloadAccountResponse.Entry>();
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (c == null) {
			return new ArrayList<PbkDownloadAccountResponse.Entry>();
		}
		try {
			while (c.moveToNext()) {
				long contactId = c.getLong(1);
				PbkDownloadAccountResponse.Entry entry = entries.get(contactId);
				if (entry == null) {
					entry = new PbkDownloadAccountResponse.Entry();
					entry.setId(contactId);
					entry.setDisplayName(c.getString(2));
					entry.setPhoneList(new ArrayList<PbkDownloadAccountResponse.Phone>());
					entries.put(contactId, entry);
				}
				ContactPhone stored = ContactPhoneDao.getInstance(context).getByPhoneId(c.getLong(0));
				PbkDownloadAccountResponse.Phone phone = new PbkDownloadAccountResponse.Phone();
				phone.setPhone(c.getString(3));
				phone.setCountryCode(stored != null ? stored.getCountryCode() : AppSettings.getInstance()
						.getUserCountryCode());
				entry.getPhoneList().add(phone);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "error reading contacts", e);
		} finally {
			c.close();
		}
		return new ArrayList<PbkDownloadAccountResponse.Entry>(entries.values());
	}
}
