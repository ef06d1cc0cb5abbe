/*
 * Reports the device's connection type from ConnectivityManager. Mobile is checked before Wi-Fi,
 * and either must be CONNECTED to count. The state getters return UNKNOWN when the manager or the
 * network info is null.
 */
package com.telreno.phone.other.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo.State getMobileState(ConnectivityManager cm) {
        NetworkInfo.State returnState = NetworkInfo.State.UNKNOWN;
        if (cm != null) {
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null) {
                returnState = ni.getState();
            }
        }
        return returnState;
    }

    public static NetworkInfo.State getWifiState(ConnectivityManager cm) {
        NetworkInfo.State returnState = NetworkInfo.State.UNKNOWN;
        if (cm != null) {
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null) {
                returnState = ni.getState();
            }
        }
        return returnState;
    }

    public static NetworkType getConnectedNetworkType(Context context) {
        NetworkType type = NetworkType.NONE;

        ConnectivityManager cm = NetworkUtil.getConnectivityManager(context);
        if (cm != null) {
            // Mobile wins when both networks are connected, so the result is MOBILE even while
            // Wi-Fi is up.
            if (NetworkUtil.getMobileState(cm) == NetworkInfo.State.CONNECTED) {
                type = NetworkType.MOBILE;
            } else if (NetworkUtil.getWifiState(cm) == NetworkInfo.State.CONNECTED) {
                type = NetworkType.WIFI;
            }
        }

        return type;
    }

    /**
     * True for MOBILE or WIFI. Other network types are not checked and report NONE.
     */
    public static boolean isConnected(Context context) {
        return (getConnectedNetworkType(context) != NetworkType.NONE);
    }

    public enum NetworkType {
        NONE,
        WIFI,
        MOBILE
    }
}
