package com.pelnelor.push.sdk.tools;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Reads the device's MAC addresses for the device id. Each call gives null where the address can't
 * be had.
 */
public class PushSdkUtil {

    private static final String Tag = "PushSdkUtil";

    /**
     * The first read of the wifi MAC; the caller reads again with getWifiMac while this gives null.
     */
    public static String initWifiMac(WifiManager wifiManager){
        return getWifiMac(wifiManager);
    }

    public static String getWifiMac(WifiManager wifiManager){
        if(wifiManager == null) return null;
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    public static String getBluetoothMac(){
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : adapter.getAddress();
        } catch (SecurityException e) {
            Log.w(Tag, "no bluetooth permission", e);
            return null;
        }
    }
}
