package com.mibeza.sdk.android.videoad;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * An ad that runs in an Activity, with its request and, when full screen, the host that shows it.
 */
public abstract class AdActivity implements AdConfig {

    protected Activity activity;
    public AdRequest adRequest;
    protected AdHostActivity adHost;

    public AdActivity(Activity activity, AdConfig.AdListener listener) {
        this.activity = activity;
        if (activity instanceof AdHostActivity) adHost = (AdHostActivity) activity;
    }

    public abstract void onStart();

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);
}
