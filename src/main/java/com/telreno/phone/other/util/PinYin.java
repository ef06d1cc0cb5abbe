/*
 * Lower-cases the input in the default locale and passes it with the context to
 * PinyinUtil.toPinyin.
 */
package com.telreno.phone.other.util;

import android.content.Context;

import java.util.Locale;

public class PinYin {
    public static String getPinYin(Context context, String input) {
        return PinyinUtil.toPinyin(context, input.toLowerCase(Locale.getDefault()));
    }
}
