/*
 * Receives calls made by the creative's JavaScript and passes them to the owning VpaidWebView:
 * events go to its event handler, remaining-time reports are stored in its field, and log messages
 * are only logged.
 */
package com.mibeza.sdk.android.videoad.vpaid;

import android.webkit.JavascriptInterface;

import com.mibeza.sdk.android.videoad.AdLog;

/** Messages from the VPAID creative will be passed to this handler that will be handed using @JavascriptInterface */

public class VpaidBridge {

    VpaidWebView webView;
    public VpaidBridge(VpaidWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void vpaidEvent(String type, String params) {
        AdLog.debug("VPAID :: Event, Type=" + type + " || params=" + params);
        // The handler ignores the event once the ad controller has finished or has no request.
        webView.handleVpaidEvent(type, params);
    }

    @JavascriptInterface
    public void updateRemainingTime(String timeStr) {
        try {
            Double val = Double.parseDouble(timeStr);
            webView.remainingTime = val;
            AdLog.debug("VPAID remaining time: " + val);
        } catch (Exception e) {
            AdLog.debug("Vpaid: can't parse current time: " + timeStr);
            // -1 marks an unknown time, the field's initial value; a null or non-numeric string
            // such as "abc" ends up here.
            webView.remainingTime = -1;
        }
    }

    @JavascriptInterface
    public void vpaidLog(String msg){
        AdLog.debug("VPAID :: LOG: " + msg);
    }
}
