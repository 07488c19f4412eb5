// Stand-in for the Moat analytics SDK (not served by any registry here): creates trackers that log what they are given.
package com.moat.analytics.mobile.trm;

import android.app.Activity;

public class MoatFactory {

    public static MoatFactory create(Activity activity) {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin.partnerCode);
    }
}
