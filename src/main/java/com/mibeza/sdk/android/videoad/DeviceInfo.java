/*
 * Keeps device facts in static fields shared by every ad. update() overwrites most of them from
 * the given Context each time a request is prepared, and the fields it never sets, such as optOut
 * and volume, keep their defaults.
 */
package com.mibeza.sdk.android.videoad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device data handed to the creative, read by update().
 */
public class DeviceInfo {

    public static final String sdkVersion = "1.0.0";
    public static String os = "Android";
    public static String osVersion;
    public static String carrier;
    public static String connection;
    public static String make;
    public static String udid;
    public static boolean optOut = false;
    public static String androidId;
    /** Media volume from 0 to 10. */
    public static int volume;

    /**
     * AdModel.prepare calls this with the Activity. Each call reads the values again, so a later
     * call picks up network or carrier changes.
     */
    static void update(Context context) {
        osVersion = Build.VERSION.RELEASE;
        make = Build.MANUFACTURER;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony service gives no manager, and carrier is then left null.
        carrier = tm == null ? null : tm.getNetworkOperatorName();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives "none". A connected Wi-Fi network
        // gives "wifi", and any other connected type, such as Ethernet, gives "mobile".
        connection = ni == null || !ni.isConnected() ? "none" : ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // No advertising id service here: the device id stands for it.
        udid = androidId;
    }
}
