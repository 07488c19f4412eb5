package com.mibeza.sdk.android.videoad;

import com.mibeza.sdk.android.videoad.vpaid.VpaidWebView;

/**
 * Whether a full-screen ad is on screen, and its web view.
 */
public class AdManager {

    static boolean adShowing = false;
    static VpaidWebView webView;

    public static void a(boolean showing) {
        adShowing = showing;
    }

    public static void a(VpaidWebView view) {
        webView = view;
    }
}
