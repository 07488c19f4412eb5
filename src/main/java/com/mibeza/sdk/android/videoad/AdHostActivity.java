package com.mibeza.sdk.android.videoad;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Hosts the full-screen survey ad. The app starts it with the AdRequest in EXTRA_AD_REQUEST; it
 * finishes with RESULT_OK, or RESULT_AD_ERROR when the ad ended in an error.
 */
public class AdHostActivity extends Activity {

    public static final String EXTRA_AD_REQUEST = "com.mibeza.sdk.android.videoad.AdRequest";
    public static final int RESULT_AD_ERROR = RESULT_FIRST_USER;

    private SurveyAdActivity ad;
    private boolean error = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdRequest request = (AdRequest) getIntent().getSerializableExtra(EXTRA_AD_REQUEST);
        if (!request.isPrepared()) request.prepare(this);
        ad = new SurveyAdActivity(request, this, request);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ad.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ad.onResume();
    }

    @Override
    protected void onDestroy() {
        ad.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return ad.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /** The ad ended in an error. */
    void l() {
        error = true;
    }

    /** The ad is over: the app gets its result. */
    void a(AdConfig ad) {
        setResult(error ? RESULT_AD_ERROR : RESULT_OK);
        finish();
    }
}
