package com.mibeza.sdk.android.videoad;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The events of an ad and the in-feed visibility thresholds, in percent of the view's area.
 */
public class AdModel implements Serializable {

    public int inFeedPauseThreshold = 50;
    public int inFeedResumeThreshold = 50;
    public int inFeedStartThreshold = 50;
    public AdEvent touchEvent;
    public final List<AdEvent> events = new ArrayList<AdEvent>();

    private boolean prepared = false;

    public AdEvent getEvent(AdEvent.EventType type) {
        for (AdEvent e : events) {
            if (e.type == type) return e;
        }
        return null;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Reads the device and app data that the ad hands to the creative.
     */
    public void prepare(Activity activity) {
        AdLog.context = activity.getApplicationContext();
        DeviceInfo.update(activity);
        prepared = true;
    }
}
