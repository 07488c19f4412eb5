// Stand-in for the Moat analytics SDK: the partner code a video tracker reports under.
package com.moat.analytics.mobile.trm;

public class ReactiveVideoTrackerPlugin {

    final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
