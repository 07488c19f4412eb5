package com.mibeza.sdk.android.videoad;

import android.view.View;

/**
 * An ad as its host sees it, and what the ad reports back to.
 */
public interface AdConfig {

    enum AdType {
        SurveyInternal
    }

    AdType getType();

    interface AdListener {
        AdSettings getAdSettings();

        void setView(View view);
    }
}
