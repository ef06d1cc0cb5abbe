package com.telreno.phone.other.util;

import android.content.Context;

public class GraphicUtil {

	public static int convertDpToPixelInt(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
