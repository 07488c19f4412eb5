/*
 * A request's own verification switches, ids, scripts and tracking map; being Serializable, it
 * travels inside the AdRequest's Intent extra.
 */
package com.mibeza.sdk.android.videoad;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Per-request verification settings, filled by the app.
 */
public class AdSettings implements Serializable {

    public boolean moatEnabled;
    public Map<String, String> moatAdIds;
    public String moatPartnerCode;
    public Map<String, String> trackingInfo;

    public boolean iasEnabled;
    public List<String> iasScripts;

    /**
     * Keeps the caller's map itself, not a copy.
     */
    public void setTrackingInfo(Map<String, String> trackingInfo) {
        this.trackingInfo = trackingInfo;
    }
}
