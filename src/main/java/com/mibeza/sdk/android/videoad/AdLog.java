package com.mibeza.sdk.android.videoad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Window;

import java.util.Map;

/**
 * The SDK's log and the app's settings, with the values read from the running device.
 */
public class AdLog {

    private static final String TAG = "VideoAd";

    public static Context context;
    public static String appId;
    public static Map<String, String> trackingInfo;
    /** The VPAID player page; null takes the built-in one. */
    public static String vpaidPlayerUrl;
    public static boolean moatEnabled = false;
    public static boolean iasEnabled = false;

    private static Window window;

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        if (isDebugEnabled()) Log.d(TAG, msg);
    }

    /** True in a debuggable build of the app. */
    public static boolean isDebugEnabled() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void logException(Exception e) {
        Log.e(TAG, "Exception", e);
    }

    /** Keeps the window the ad is shown in; the ad's size is read from it. */
    public static void a(Window w) {
        window = w;
    }

    public static int getAdWidth() {
        return window.getDecorView().getWidth();
    }

    public static int getAdHeight() {
        return window.getDecorView().getHeight();
    }

    public static String getPartnerInfo() {
        return "mibeza-" + DeviceInfo.sdkVersion;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static int getTargetApiLevel() {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** Whether the device can place phone calls. */
    public static boolean canCall() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
