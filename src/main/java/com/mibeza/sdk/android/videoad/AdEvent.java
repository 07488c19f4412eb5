package com.mibeza.sdk.android.videoad;

import java.io.Serializable;

/**
 * One event of a request: a tracking URL fired by HTTP GET, or for a Web event the page it opens.
 */
public class AdEvent implements Serializable {

    public enum EventType {
        Tracking, Web, VideoImpression, InFeedStarted, InFeedPaused, InFeedResumed, Touch
    }

    public final EventType type;
    public final String url;
    public final String name;

    public AdEvent(EventType type, String url, String name) {
        this.type = type;
        this.url = url;
        this.name = name;
    }
}
