package com.mibeza.sdk.android.videoad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mibeza.sdk.android.videoad.vpaid.VpaidWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fires an ad's events: their tracking URLs by HTTP GET off the UI thread, and a Web event's page
 * in the browser.
 */
public class AdViewController {

    private final Activity activity;

    public AdViewController(Activity activity, AdConfig.AdListener listener, AdSettings settings) {
        this.activity = activity;
    }

    /**
     * Fires the event's tracking URL and the given ones. A Web event's URL is a page, not
     * tracking: a(AdEvent) opens it.
     */
    public void a(AdEvent event, int position, List<String> urls, int duration) {
        final List<String> all = new ArrayList<String>();
        if (event.type != AdEvent.EventType.Web && event.url != null) all.add(event.url);
        if (urls != null) all.addAll(urls);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String u : all) get(u);
            }
        }).start();
    }

    public void a(AdEvent event, int position, String url, int duration) {
        a(event, position, url == null ? null : Collections.singletonList(url), duration);
    }

    /** A Web event opens its page in the browser. */
    public void a(AdEvent event) {
        if (event.type == AdEvent.EventType.Web) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /** The ad is over: it is no longer the one on screen. */
    public void a() {
        AdManager.a(false);
        AdManager.a((VpaidWebView) null);
    }

    private static void get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            AdLog.d("Tracking " + url + " -> " + c.getResponseCode());
            c.disconnect();
        } catch (Exception e) {
            AdLog.logException(e);
        }
    }
}
