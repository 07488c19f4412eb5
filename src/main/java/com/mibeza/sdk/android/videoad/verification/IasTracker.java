/*
 * Keeps either one web-view session or one session per verification script, chosen by initSession,
 * and forwards the player's view and playback events to them. Calls are expected in the order
 * initSession, startTracking with the target view, events through fireEvent or dispatchEvent, and
 * finally release. Every public path first checks the global AdLog.iasEnabled flag and the per-ad
 * iasEnabled setting, so with either off the calls only log. Events are posted to the activity's
 * UI thread, and the started and finished flags keep them from being sent before startTracking or
 * after Stopped, Complete or Skipped. In web-view mode adEvents stays null, so handleEvent and
 * fireVolumeChange only log.
 */
package com.mibeza.sdk.android.videoad.verification;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.a.a.a.a.f.c;
import com.a.a.a.a.f.d;
import com.a.a.a.a.f.e;
import com.a.a.a.a.f.f;
import com.mibeza.sdk.android.videoad.AdConfig;
import com.mibeza.sdk.android.videoad.AdLog;

public class IasTracker {

    /**
     * Supplies the ad settings read on every call (iasEnabled, iasScripts); release sets it to
     * null.
     */
    protected AdConfig.AdListener adRequest;
    protected Activity activity;

    /**
     * Parallel arrays indexed by script: adEvents[i] is taken from adSessions[i] in initSession.
     * Both stay null in web-view mode, when tracking is off, or when no script list is set.
     */
    protected d[] adSessions;
    protected com.a.a.a.a.h.a[] adEvents;

    /**
     * Set only when initSession runs with useWebView true and tracking enabled.
     */
    protected e webSession;

    /**
     * Milliseconds of the last forwarded Paused and Playing events, used to drop repeats within
     * 500 ms; the initial 0 lets the first event of each kind through.
     */
    private long lastPausedTime = 0;
    private long lastPlayingTime = 0;

    /**
     * started is set by the first script-mode startTracking and finished by Stopped, Complete or
     * Skipped; handleEvent drops events unless started is true and finished is false. startFired
     * keeps Started from reaching the sessions twice.
     */
    protected boolean started = false;
    protected boolean finished = false;
    protected boolean startFired = false;
    protected boolean useWebView = false;

    public IasTracker(Activity act, AdConfig.AdListener adReq) {
        activity = act;
        adRequest = adReq;
        started = false;
    }

    /**
     * Must run before startTracking. With tracking off, or with a null iasScripts list in script
     * mode, it returns and leaves every session field null, so later calls only log. An empty
     * script list yields zero-length arrays: startTracking still proceeds, but the loops send
     * nothing.
     */
    public void initSession(boolean useWebView) {
        this.useWebView = useWebView;

        if (AdLog.iasEnabled && adRequest.getAdSettings().iasEnabled) {

            // One context, built from AdLog.getPartnerInfo(), is shared by every session created
            // below.
            f sessionContext = new f(AdLog.getPartnerInfo());

            if (this.useWebView) {
                AdLog.d("IAS: init webview session");

                this.webSession = c.a(activity, sessionContext);
            } else {
                if (adRequest.getAdSettings().iasScripts == null) {
                    AdLog.d("IAS: null IAS js-script, skipping init");
                    return;
                }

                AdLog.d("IAS: init session");

                // One session per verification script
                String[] omids = adRequest.getAdSettings().iasScripts.toArray(new String[adRequest.getAdSettings().iasScripts.size()]);
                this.adSessions = new d[omids.length];
                this.adEvents = new com.a.a.a.a.h.a[omids.length];

                for (int i = 0; i < this.adSessions.length; i++) {

                    this.adSessions[i] = c.b(activity, sessionContext);
                    this.adSessions[i].a(omids[i]);

                    // Taken right after the session is set up, so its index matches that session's
                    // index.
                    this.adEvents[i] = this.adSessions[i].c();
                }
            }

        } else {
            AdLog.d("IAS: disabled, skipping init");
        }

    }

    /**
     * In script mode, the first call registers the view and fires Loaded, Started and Impression
     * in that order. Later calls treat v as a replacement view and fire Playing. Web-view mode
     * re-registers on every call and fires nothing; v must then be a WebView, because registerView
     * casts it.
     */
    public void startTracking(View v) {
        if (AdLog.iasEnabled && adRequest.getAdSettings().iasEnabled) {
            if (this.useWebView) {
                if (this.webSession != null) {
                    AdLog.d("IAS: start tracking webview");
                    registerView(v, true);
                }
            } else {
                if (this.adSessions != null) {
                    if (!started) {
                        AdLog.d("IAS: start tracking");

                        // Set before the events are queued, because handleEvent drops every event
                        // while started is false.
                        started = true;

                        registerView(v, false);

                        fireEvent(TrackingEvent.Loaded);
                        fireEvent(TrackingEvent.Started);
                        fireEvent(TrackingEvent.Impression);
                    } else {
                        AdLog.d("IAS: switching target view");
                        registerView(v, false);
                        // Goes through the 500 ms Playing filter, so a view switch right after
                        // another Playing event sends no event.
                        fireEvent(TrackingEvent.Playing);
                    }
                }else {
                    AdLog.d("IAS: Tracking object is null, skipping start");
                }
            }
        } else {
            AdLog.d("IAS: disabled, skipping Start/Playing");
        }
    }

    /**
     * Hands v to each session's a(View) directly on the calling thread and fires no event, unlike
     * the view switch in startTracking.
     */
    public void changeView(View v) {
        if (AdLog.iasEnabled && adRequest.getAdSettings().iasEnabled) {
            if ( (this.adSessions != null) && (!useWebView) ) {
                for (int i = 0; i < this.adSessions.length; i++) {
                    if (this.adSessions[i] != null) {
                        this.adSessions[i].a(v);
                    }
                }
            } else if ( (this.webSession != null) && (useWebView) ) {
                this.webSession.a(v);
            }
        }
    }

    /**
     * The Runnable casts v to WebView when useWebSession is true, so any other view type throws
     * ClassCastException on the UI thread. The session fields are read when the Runnable runs, not
     * when it is posted.
     */
    public void registerView(final View v, final boolean useWebSession) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (useWebSession) {
                    webSession.a((WebView)v, activity);
                } else {
                    for (int i = 0; i < adSessions.length; i++) {
                        if (adSessions[i] != null) {
                            adSessions[i].a(v, activity);
                        }
                    }
                }
            }
        });
    }



    /**
     * Player-side events accepted by dispatchEvent: VolumeChanged goes to fireVolumeChange, and
     * every other value goes to handleEvent.
     */
    public enum TrackingEvent {
        Impression,
        Started,
        Loaded,
        VideoStart,
        Stopped,
        Complete,
        ClickThru,
        VideoFirstQuartile,
        VideoMidpoint,
        VideoThirdQuartile,
        Paused,
        Playing,
        Skipped,
        VolumeChanged
    }

    /**
     * Passes -1 as the volume, so a VolumeChanged sent this way forwards -1.
     */
    public void fireEvent(TrackingEvent event) {
        dispatchEvent(event, -1);
    }

    /**
     * runOnUiThread runs the Runnable at once when already on the UI thread and otherwise queues
     * it, so off-thread callers return before the event is handled.
     */
    public void dispatchEvent(final TrackingEvent event, final int vol) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event == TrackingEvent.VolumeChanged) {
                    fireVolumeChange(vol);
                } else {
                    handleEvent(event);
                }
            }
        });
    }

    /**
     * Each case calls one method on every non-null adEvents entry. When tracking is enabled but
     * adEvents is null (web-view mode, or before initSession), the else branch is taken and the
     * event is only logged.
     */
    public void handleEvent(final TrackingEvent event) {
        if (AdLog.iasEnabled && adRequest.getAdSettings().iasEnabled && adEvents != null) {
            if (finished) {
                AdLog.d("IAS: Tracking finished. Skipping: " + event.name());
                return;
            }

            if (!started) {
                AdLog.d("IAS: Tracking not started. Skipping: " + event.name());
                return;
            }

            AdLog.d("IAS: Fire IAS Event - " + event.name());

            long curTime = 0;

            switch (event) {
                case Impression:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].a_();
                        }
                    }
                    break;
                case Started:
                    // startTracking already sends Started on its first call, so any later Started
                    // is only logged.
                    if (!startFired) {
                        for (int i = 0; i < this.adEvents.length; i++) {
                            if (adEvents[i] != null) {
                                this.adEvents[i].b_();
                            }
                        }
                        startFired = true;
                    } else {
                        AdLog.d("IAS: Start already fired, skipping");
                    }
                    break;
                case Loaded:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].c_();
                        }
                    }
                    break;
                // Calls the same b_() as Started, but without the startFired check, so it is
                // forwarded every time.
                case VideoStart:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].b_();
                        }
                    }
                    break;
                case Stopped:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].d_();
                        }
                    }
                    // After this, the finished check skips every later event for this tracker.
                    finished = true;
                    break;
                // Sends e() to every entry, then in a second pass the same d_() that Stopped
                // sends, and then ends tracking.
                case Complete:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].e();
                        }
                    }
                    AdLog.d("IAS: Also firing Stop event");
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].d_();
                        }
                    }
                    finished = true;
                    break;
                case ClickThru:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].f();
                        }
                    }
                    break;
                case VideoFirstQuartile:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].g();
                        }
                    }
                    break;
                case VideoMidpoint:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].h();
                        }
                    }
                    break;
                case VideoThirdQuartile:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].i();
                        }
                    }
                    break;
                case Paused:
                    // Ignore repeated pause events within 500 ms
                    curTime = System.currentTimeMillis();
                    // Example: a pause at 10000 ms and another at 10300 ms give 300 < 500, so the
                    // second is dropped and lastPausedTime stays 10000; a third pause at 10600
                    // gives 600 and is sent.
                    if (curTime - lastPausedTime < 500) {
                        return;
                    }
                    lastPausedTime = curTime;

                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].j();
                        }
                    }
                    break;
                case Playing:
                    // Ignore repeated playing events within 500 ms
                    curTime = System.currentTimeMillis();
                    // Paused and Playing keep separate timestamps, so a Playing arriving 100 ms
                    // after a Paused is still sent.
                    if (curTime - lastPlayingTime < 500) {
                        return;
                    }
                    lastPlayingTime = curTime;

                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].k();
                        }
                    }
                    break;
                case Skipped:
                    for (int i = 0; i < this.adEvents.length; i++) {
                        if (adEvents[i] != null) {
                            this.adEvents[i].l();
                        }
                    }
                    // Ends tracking like Stopped, but without sending d_().
                    finished = true;
                    break;
                // Reached only for VolumeChanged when handleEvent is called directly, since
                // dispatchEvent routes that value to fireVolumeChange.
                default:
                    AdLog.d("IAS: Unknown event: " + event.name());
                    break;
            }
        } else {
            AdLog.d("IAS: disabled, skip event: " + event.name());
        }
    }

    /**
     * Does not check started or finished, so a volume change is forwarded before startTracking and
     * after a terminal event as long as adEvents exists. The value is passed unchanged to each
     * entry's a(int).
     */
    public void fireVolumeChange(int volume) {
        if (AdLog.iasEnabled && adRequest.getAdSettings().iasEnabled && adEvents != null) {
            AdLog.d("IAS: Fire IAS Event - VolumeChange("+volume+")");

            for (int i = 0; i < this.adEvents.length; i++) {
                if (adEvents[i] != null) {
                    this.adEvents[i].a(volume);
                }
            }
        } else {
            AdLog.d("IAS: disabled, skip event: VolumeChange");
        }
    }

    /**
     * Ends each script session and drops the references. Afterwards activity and adRequest are
     * null, so any later dispatchEvent, registerView or enabled-flag check throws
     * NullPointerException. A web-view session is ended and dropped as well.
     */
    public void release() {
        if (this.adSessions != null) {
            for (int i = 0; i < this.adSessions.length; i++) {
                if (this.adSessions[i] != null) {
                    this.adSessions[i].b();
                    this.adSessions[i] = null;
                }
            }
        }
        this.adSessions = null;

        // The adEvents array itself stays non-null with all of its slots cleared.
        if (this.adEvents != null) {
            for (int i = 0; i < this.adEvents.length; i++) {
                if (this.adEvents[i] != null) {
                    this.adEvents[i] = null;
                }
            }
        }

        if (this.webSession != null) {
            this.webSession.b();
            this.webSession = null;
        }

        this.activity = null;
        this.adRequest = null;
    }
}
