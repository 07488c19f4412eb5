/*
 * Reports video-ad playback to the Moat analytics library through a ReactiveVideoTracker. Calls
 * are expected in the order init, which builds the factory and tracker, then trackStart with the
 * player view and duration, then fireEvent for each playback event, then release. Each call only
 * logs unless the global AdLog.moatEnabled flag, the ad's moatEnabled setting and its moatAdIds
 * are all set. Starting the tracker and dispatching events are posted to the activity's UI thread,
 * and the started and finished flags keep events from being sent before trackStart or after
 * complete, skipped or stopped.
 */
package com.mibeza.sdk.android.videoad.verification;

import android.app.Activity;
import android.view.View;

import com.moat.analytics.mobile.trm.MoatAdEvent;
import com.moat.analytics.mobile.trm.MoatAdEventType;
import com.moat.analytics.mobile.trm.MoatFactory;
import com.moat.analytics.mobile.trm.ReactiveVideoTracker;
import com.moat.analytics.mobile.trm.ReactiveVideoTrackerPlugin;
import com.mibeza.sdk.android.videoad.AdConfig;
import com.mibeza.sdk.android.videoad.AdLog;

public class MoatTracker {

    private boolean started = false;
    private boolean finished = false;
    private boolean startFired = false;

    /**
     * The duration from the first trackStart, reported as the position of AD_EVT_COMPLETE.
     */
    private int totalDuration = 0;

    /**
     * Milliseconds of the last forwarded paused and playing events. A pause within 500 ms of the
     * last one is dropped, and so is a playing event within 1000 ms of the last one.
     */
    private long lastPausedTime = 0;
    private long lastPlayingTime = 0;

    protected AdConfig.AdListener adRequest;
    protected Activity activity;

    /**
     * Both stay null unless init ran with tracking enabled; trackStart then only logs, and
     * fireEvent skips.
     */
    private MoatFactory moatFactory;
    private ReactiveVideoTracker videoTracker;

    public MoatTracker(Activity act, AdConfig.AdListener adReq) {
        activity = act;
        adRequest = adReq;
    }


    public void init() {
        AdLog.d("Moat: init :: Preconfig= " + AdLog.moatEnabled + " :: AdRequest= " + (adRequest.getAdSettings().moatEnabled && adRequest.getAdSettings().moatAdIds != null));

        if (AdLog.moatEnabled && adRequest.getAdSettings().moatEnabled && adRequest.getAdSettings().moatAdIds != null) {
            AdLog.d("Moat: initializing");

            moatFactory = MoatFactory.create(activity);
            videoTracker = moatFactory.createCustomTracker(new ReactiveVideoTrackerPlugin(adRequest.getAdSettings().moatPartnerCode));

        } else {
            AdLog.d("Moat in Action: disabled, skipping init");
        }
    }


    /**
     * The first call copies AdLog.trackingInfo into the ad settings, then posts trackVideoAd with
     * the ad ids, duration and view; curPosition is unused there. Later calls switch the target
     * view and fire playing at curPosition.
     */
    public void trackStart(final View view, final int duration, final int curPosition) {
        AdLog.d("Moat: TrackStart :: Preconfig= " + AdLog.moatEnabled + " :: AdRequest= " + (adRequest.getAdSettings().moatEnabled && adRequest.getAdSettings().moatAdIds != null));

        if (AdLog.moatEnabled && adRequest.getAdSettings().moatEnabled && adRequest.getAdSettings().moatAdIds != null && videoTracker != null) {

            if (!started) {
                AdLog.d( "Moat:: start tracking on mediaPlayer/view with");

                adRequest.getAdSettings().setTrackingInfo(AdLog.trackingInfo);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        videoTracker.trackVideoAd(adRequest.getAdSettings().moatAdIds, duration, view);
                    }
                });
                // Set right after posting, so fireEvent calls made once trackStart returns pass
                // the started check. Their dispatch Runnables are queued behind trackVideoAd.
                started = true;
                totalDuration = duration;
            } else {
                AdLog.d( "Moat: switching target view");
                // Called on the caller's thread, not through runOnUiThread.
                videoTracker.changeTargetView(view);

                // Subject to the 1000 ms playing filter in fireEvent.
                fireEvent(curPosition, MoatAdEventType.AD_EVT_PLAYING);
            }

        } else {
            AdLog.d("Moat in Action: disabled, skipping TrackStart");
        }
    }


    /**
     * Checks run in this order: finished, started, enabled, the repeat filters, then the
     * single-start rule. An event dropped by an early check therefore changes no later state.
     */
    public void fireEvent(final int curPosition, final MoatAdEventType type) {

        if (finished) {
            AdLog.d("Moat: Tracking finished. Skipping: " + type.name());
            return;
        }

        if (!started) {
            AdLog.d("Moat: Tracking not started. Skipping: " + type.name());
            return;
        }


        if (AdLog.moatEnabled && adRequest.getAdSettings().moatEnabled && adRequest.getAdSettings().moatAdIds != null && videoTracker != null) {

            final int time;

            // Ignore repeated pause/playing events fired in quick succession
            if (type == MoatAdEventType.AD_EVT_PAUSED) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastPausedTime < 500) {
                    return;
                }
                lastPausedTime = curTime;
            } else if (type == MoatAdEventType.AD_EVT_PLAYING) {
                long curTime = System.currentTimeMillis();
                // Example: playing at 5000 ms and again at 5800 ms gives 800 < 1000, so the second
                // is dropped and lastPlayingTime stays 5000.
                if (curTime - lastPlayingTime < 1000) {
                    return;
                }
                lastPlayingTime = curTime;
            }


            if (type == MoatAdEventType.AD_EVT_START) {
                if (startFired) {
                    AdLog.d("Moat start already fired skipping event: " + type.name() + " :: " + curPosition);
                    return;
                } else {
                    startFired = true;
                }
            }

            // Always reports totalDuration rather than curPosition; for example, duration 30000
            // with curPosition 29950 sends 30000.
            if (type == MoatAdEventType.AD_EVT_COMPLETE) {
                time = totalDuration;
                finished = true;
            } else if (type == MoatAdEventType.AD_EVT_SKIPPED || type == MoatAdEventType.AD_EVT_STOPPED) {
                finished = true;
                time = curPosition;
            } else {
                time = curPosition;
            }

            AdLog.d("Moat: Fire Tracking for: " + type.name() + " :: " + time);

            // Built on the calling thread, so the Runnable only dispatches it.
            final MoatAdEvent event = new MoatAdEvent(type, Integer.valueOf(time));

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    videoTracker.dispatchEvent(event);
                }
            });

        } else {
            AdLog.d("Moat in Action: disabled, skipping event: "+ type.name() +" :: " + curPosition );
        }

    }

    /**
     * Clears only adRequest and activity and keeps videoTracker and moatFactory. Afterwards init
     * and trackStart throw NullPointerException, and so does fireEvent once started is true and
     * finished is false.
     */
    public void release() {
        adRequest = null;
        activity = null;
    }
}
