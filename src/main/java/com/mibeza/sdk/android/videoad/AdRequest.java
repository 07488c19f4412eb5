package com.mibeza.sdk.android.videoad;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the app fills it: the creative URLs, the ad parameters, the tracking events, the
 * callback event and the settings. It travels to the host Activity as an Intent extra.
 */
public class AdRequest extends ViewAdModel implements AdConfig.AdListener {

    public final List<String> urls = new ArrayList<String>();
    public String adParameters;
    public AdEvent callbackEvent;
    public AdSettings settings = new AdSettings();
    private transient View view;

    public String getUrl(int index) {
        return urls.get(index);
    }

    @Override
    public AdSettings getAdSettings() {
        return settings;
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    /** The event with this name, or null. */
    public AdEvent c(String name) {
        for (AdEvent e : events) {
            if (name.equals(e.name)) return e;
        }
        return null;
    }

    public AdEvent a(AdEvent.EventType type) {
        return getEvent(type);
    }

    public AdEvent C() {
        return callbackEvent;
    }

    public AdSettings q() {
        return settings;
    }

    /** Releases the view the ad was shown in. */
    public void c() {
        view = null;
    }
}
