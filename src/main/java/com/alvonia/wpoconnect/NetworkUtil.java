/*
 * Maps the active network to one of three fixed texts: offline, Wi-Fi, or any other connected
 * type, which counts as mobile data.
 */
package com.alvonia.wpoconnect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Describes the active network. ConnectivityService compares against the offline text exactly.
 */
public class NetworkUtil {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network, or one that is not yet fully connected, reads as offline.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return "Not connected to Internet";
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wifi enabled";
        }
        // Any connected type other than Wi-Fi, Ethernet included, falls through to this text.
        return "Mobile data enabled";
    }
}
