/*
 * Plays a survey video ad inside the frame by embedding a SurveyAdActivity's content view. Start,
 * pause, resume and stop are forwarded to that player and reported to the Moat and IAS
 * verification trackers. setAdModel must run before startAd, because it creates the player that
 * the later calls use. Frame, visibility, overlay and size callbacks are left empty.
 */
package com.mibeza.sdk.android.videoad;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.mibeza.sdk.android.videoad.verification.IasTracker;
import com.mibeza.sdk.android.videoad.verification.MoatTracker;
import com.moat.analytics.mobile.trm.MoatAdEventType;

import java.util.List;

public class FrameVideoView extends AdViewBase {

    private SurveyAdActivity videoPlayer;
    private AdConfig.AdListener listener;

    RelativeLayout container;

    public FrameVideoView(Activity activity, AdRequest model, AdConfig.AdListener listener, int width, int height, AdHost host){
        super(activity,model,host);
        this.activity = activity;
        this.host = host;
        this.listener = listener;
        // Both trackers are created and started before any model is set, so they exist for every
        // later call.
        moatTracker = new MoatTracker(activity,listener);
        moatTracker.init();
        iasTracker = new IasTracker(activity,listener);
        iasTracker.initSession(false);
        if(model!=null) {
            setAdModel(model);
        }

    }

    /**
     * The model must be an AdRequest, because it is cast before being handed to the player, and
     * each call replaces the previous player.
     */
    public void setAdModel(ViewAdModel model) {
        adModel = model;
        videoPlayer = new SurveyAdActivity(listener, activity, (AdRequest)adModel, true);
    }

    @Override
    public void startAd() {
        // Preparation runs only if the model is not yet prepared, and then the player view is
        // attached.
        if (!adModel.isPrepared()) adModel.prepare(activity);
        attachVideo();
    }

    private void attachVideo(){

        container = videoPlayer.createContentView();
        container.setBackgroundColor(Color.BLACK);

        // Removing existing children first means repeated starts leave a single player container
        // in the frame.
        removeAllViews();
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The player restarts only after its view is attached, and tracking then starts against
        // this frame with zero values.
        videoPlayer.restart();
        moatTracker.trackStart(this, 0, 0);
        iasTracker.startTracking(this);
    }

    @Override
    public void stopAd() {
        // Any exception from the trackers or from releaseAd is logged and swallowed, so stopAd
        // itself never throws.
        try {
            moatTracker.fireEvent(0, MoatAdEventType.AD_EVT_STOPPED);
            iasTracker.fireEvent(IasTracker.TrackingEvent.Stopped);
            releaseAd();
        }catch (Exception e){
            AdLog.d("TremorLog_error::FrameVideo::stopAd "+e);
        }
    }

    @Override
    public void pauseAd() {
        videoPlayer.onPause();
        moatTracker.fireEvent(0, MoatAdEventType.AD_EVT_PAUSED);
        iasTracker.fireEvent(IasTracker.TrackingEvent.Paused);
    }

    @Override
    public boolean resumeAd() {
        videoPlayer.onResume();
        moatTracker.fireEvent(0, MoatAdEventType.AD_EVT_PLAYING);
        iasTracker.fireEvent(IasTracker.TrackingEvent.Playing);
        return true;
    }

    @Override
    public void onFrameShown() {

    }

    @Override
    public void onFrameHidden() {

    }

    @Override
    public void onVisibilityChanged(int visibility) {

    }

    /**
     * In-feed and touch events are fired through the player's view controller.
     */
    @Override
    protected void dispatchEvent(AdEvent e) {
        // The event is passed to the controller twice, first with -1 values and a null list, then
        // on its own.
        videoPlayer.viewController.a(e, -1, (List<String>) null, -1);
        videoPlayer.viewController.a(e);
    }

    @Override
    protected void setOverlayShown(boolean show) {

    }

    @Override
    protected void hideOverlay() {

    }

    @Override
    public void setSize(int width, int height) {

    }

    public void releaseAd(){
        // Clears the listener's view, then destroys the player, skipping either step when its
        // field is null.
        if(listener != null){
            listener.setView(null);
        }
        if(videoPlayer != null){
            videoPlayer.onDestroy();
        }
    }
}
