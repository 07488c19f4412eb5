// Stand-in for the Moat analytics SDK: one player event and its time in ms.
package com.moat.analytics.mobile.trm;

public class MoatAdEvent {

    final MoatAdEventType type;
    final Integer time;

    public MoatAdEvent(MoatAdEventType type, Integer time) {
        this.type = type;
        this.time = time;
    }
}
