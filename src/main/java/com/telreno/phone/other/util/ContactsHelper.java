/*
 * Looks up phone numbers in the device contacts and fills a CallInfo with the number, country
 * code, display name and contact id. It also has helpers to format a number and to load a
 * contact's photo. Both lookups query PhoneLookup's filter URI with the number and copy the first
 * match. With no match the CallInfo keeps only the number fields. init must be given a Context
 * before either lookup.
 */
package com.telreno.phone.other.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.telreno.phone.R;
import com.telreno.phone.other.model.CallInfo;

public class ContactsHelper {
    private static final String TAG = "ContactsHelper";

    private static ContactsHelper instance;
    private Context context;

    public static ContactsHelper getInstance() {
        if (instance == null) {
            instance = new ContactsHelper();
        }
        return instance;
    }

    private ContactsHelper() {

    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Stores the number and country code as given but looks up the number alone, so countryCode
     * takes no part in the query.
     */
    public CallInfo getCallInfo(String countryCode, String phoneNumber) {
        CallInfo callInfo = new CallInfo();
        callInfo.setPhoneNumber(phoneNumber);
        callInfo.setCountryCode(countryCode);

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callInfo.getPhoneNumber()));
        Cursor contactLookup = context.getContentResolver().query(
                uri,
                new String[]{BaseColumns._ID, PhoneLookup.DISPLAY_NAME}, null, null,
                null);
        try {
            // Only the first row is used when several contacts share the number. A null or empty
            // cursor leaves the name and id unset.
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToFirst();
                callInfo.setDisplayName(contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
                callInfo.setContactId(contactLookup.getLong(contactLookup.getColumnIndex(BaseColumns._ID)));
            }
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return callInfo;
    }

    /**
     * Splits off a leading 0001 or 0002 prefix, then parses the rest as an international number by
     * prepending '+'. Example: "00018613800000000" gives prefix "0001", country code "86" and
     * number "13800000000". If parsing fails, the number stays as the stripped digits and no
     * country code is set.
     */
    public CallInfo getCallInfoByPhoneNumber(String phoneNumber) {
        CallInfo callInfo = new CallInfo();
        if (phoneNumber.startsWith("0001") || phoneNumber.startsWith("0002")) {
            callInfo.setPhonePrefix(phoneNumber.substring(0, 4));
            phoneNumber = phoneNumber.substring(4);
        }

        callInfo.setPhoneNumber(phoneNumber);

        try {
            // A null region is accepted here only because the string starts with '+', so the
            // country code is taken from the digits.
            Phonenumber.PhoneNumber phoneNumberObject = PhoneNumberUtil.getInstance().parse("+" + phoneNumber, null);
            if (phoneNumberObject != null) {
                callInfo.setCountryCode(String.valueOf(phoneNumberObject.getCountryCode()));
                callInfo.setPhoneNumber(String.valueOf(phoneNumberObject.getNationalNumber()));
            }

        } catch (NumberParseException e) {
            // we do nothing this case
        }

        // The query uses the national number without its country code when parsing succeeded.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callInfo.getPhoneNumber()));
        Cursor contactLookup = context.getContentResolver().query(
                uri,
                new String[]{BaseColumns._ID, PhoneLookup.DISPLAY_NAME}, null, null,
                null);
        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToFirst();
                callInfo.setDisplayName(contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
                callInfo.setContactId(contactLookup.getLong(contactLookup.getColumnIndex(BaseColumns._ID)));
            }
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return callInfo;
    }

    // + 用户国家区号 + 号码
    public static String getFormattedPhoneNumber(String countryCode, String phoneNumber) {
        String formattedPhoneNumber = phoneNumber;

        if (!TextUtils.isEmpty(countryCode)) {
            formattedPhoneNumber = String.format("+%s %s", countryCode, phoneNumber);
        }

        return formattedPhoneNumber;
    }


    /**
     * 读取Contact中的头像
     */
    public static void loadContactPhoto(Context context, long contactId,
                                        ImageView imageView) {
        // 设置默认头像
        imageView.setImageResource(R.drawable.ic_launcher_square);
        // The default icon set above stays unless ContactPhotoLoader decodes a photo and the view
        // hasn't been reassigned in the meantime.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        ContactPhotoLoader.getInstance().displayImage(contactUri.toString(), imageView);

    }

}
