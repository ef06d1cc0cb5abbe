/*
 * Formats timestamps with date patterns read from string resources, one for SMS history and one
 * for call records. Each call builds a new SimpleDateFormat in the default locale.
 */
package com.telreno.phone.other.util;

import android.content.Context;

import com.telreno.phone.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String getSMSDate(Context context, long date) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                context.getString(R.string.sms_history_date_format));
        return sdf.format(new Date(date));
    }

    public static String getCallRecordDate(Context context, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                context.getString(R.string.call_record_date_format));

        return sdf.format(date);
    }
}
