// Stand-in for the Moat analytics SDK: a video tracker that logs, under the tag "MoatStub", what it is given.
package com.moat.analytics.mobile.trm;

import android.util.Log;
import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {

    private static final String TAG = "MoatStub";
    private final String partnerCode;

    ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        Log.d(TAG, "trackVideoAd " + partnerCode + " " + adIds + " " + duration + " " + view);
        return true;
    }

    public void changeTargetView(View view) {
        Log.d(TAG, "changeTargetView " + view);
    }

    public void dispatchEvent(MoatAdEvent event) {
        Log.d(TAG, "dispatchEvent " + event.type + " " + event.time);
    }
}
