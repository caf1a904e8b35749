/*
 * Wraps three system services, all reached through the Context passed in: it reports whether the
 * mobile network is connected, and it turns mobile data or Wi-Fi on or off.
 */
package com.sydetro.root.nearsmsreader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DataConnection {
    private Context context;

    public DataConnection(Context context) {
        this.context = context;
    }

    public boolean isOnlineMobile() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on a device that has no mobile network, and that case counts
        // as offline.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    public void Switch(boolean on) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.setDataEnabled(on);
    }

    public void SwitchWiFi(boolean on) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(on);
    }
}
