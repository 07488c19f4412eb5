/*
 * Runs the full-screen survey ad the way an app does. AdHostActivity is started with an AdRequest
 * extra, the player page is simulated through the web view's shadow and its JavaScript interface,
 * and each VPAID event is checked by awaiting its tracking path on a local TrackingServer. The
 * tests cover the event-to-tracking mapping and click-through, mute and unmute, skip with the
 * callback event, load and page errors, early close and links no app opens, and how the host's
 * pause, resume, keys, connectivity broadcasts and destroy reach the ad.
 */
package com.mibeza.sdk.android.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.mibeza.sdk.android.videoad.vpaid.VpaidBridge;
import com.mibeza.sdk.android.videoad.vpaid.VpaidWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SurveyAdTest {

    /**
     * Tracking event names. Each becomes a Tracking AdEvent at the server path of the same name,
     * so a hit on "/skip" proves that the skip event fired.
     */
    static final String[] EVENTS = {"impression", "creativeView", "start", "firstQuartile", "midpoint",
            "thirdQuartile", "complete", "click", "pause", "resume", "mute", "unmute", "error", "skip", "close"};

    TrackingServer server;
    ActivityController<AdHostActivity> controller;
    VpaidWebView webView;

    @Before
    public void setUp() throws Exception {
        server = new TrackingServer();
        // Every test points the player page at the server and clears it afterwards, because the
        // static field outlives a single test.
        AdLog.vpaidPlayerUrl = server.url("player.html");
    }

    @After
    public void tearDown() {
        server.stop();
        AdLog.vpaidPlayerUrl = null;
    }

    /**
     * Shared with the in-feed tests. It holds one creative URL, ad parameters naming survey 7, one
     * Tracking event for each EVENTS name, and a VideoImpression event.
     */
    static AdRequest request(TrackingServer server) {
        AdRequest r = new AdRequest();
        r.urls.add(server.url("creative.js"));
        r.adParameters = "{\"survey\":7}";
        for (String name : EVENTS) r.events.add(new AdEvent(AdEvent.EventType.Tracking, server.url(name), name));
        r.events.add(new AdEvent(AdEvent.EventType.VideoImpression, server.url("videoImpression"), null));
        return r;
    }

    /** Starts the ad as an app does. */
    void launch(AdRequest r) {
        // The request travels as the Serializable extra that AdHostActivity.onCreate reads back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdHostActivity.class)
                .putExtra(AdHostActivity.EXTRA_AD_REQUEST, r);
        // setup() runs create, start and resume, so the ad is built before its web view is looked
        // up two levels below the content frame.
        controller = Robolectric.buildActivity(AdHostActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        webView = (VpaidWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Starts the ad and waits for the player page to be asked for. */
    AdHostActivity start(AdRequest r) throws Exception {
        launch(r);
        // Sleeps on the real clock, then drains the main looper, before checking that the web view
        // was asked for the player page.
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdLog.vpaidPlayerUrl, shadowOf(webView).getLastLoadedUrl());
        return controller.get();
    }

    /** The page's part: it has loaded, the creative is asked for and reports AdLoaded. */
    VpaidBridge loadPage() {
        ShadowWebView sw = shadowOf(webView);
        // Reports the page as finished, and the ad must answer by evaluating a loadAd call holding
        // the quoted creative URL and the ad parameters.
        sw.getWebViewClient().onPageFinished(webView, AdLog.vpaidPlayerUrl);
        String js = sw.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("loadAd(" + org.json.JSONObject.quote(server.url("creative.js"))) && js.contains("survey"));
        // The object registered under androidVpaidInterface receives the events the page would
        // send; AdLoaded is sent first.
        VpaidBridge bridge = (VpaidBridge) sw.getJavascriptInterface("androidVpaidInterface");
        bridge.vpaidEvent("AdLoaded", "");
        return bridge;
    }

    @Test
    public void vpaidEventsFireTrackingOpenClickThroughAndFinish() throws Exception {
        AdHostActivity activity = start(request(server));
        VpaidBridge bridge = loadPage();
        // Each pair is a VPAID event and the tracking path it must hit. AdImpression appears
        // twice, checked once against the impression event and once against the VideoImpression
        // event.
        String[][] steps = {{"AdImpression", "impression"}, {"AdImpression", "videoImpression"},
                {"AdStarted", "creativeView"}, {"AdVideoStart", "start"}, {"AdVideoFirstQuartile", "firstQuartile"},
                {"AdVideoMidpoint", "midpoint"}, {"AdVideoThirdQuartile", "thirdQuartile"},
                {"AdClickThru", "click"}, {"AdVideoComplete", "complete"}, {"AdPaused", "pause"},
                {"AdPlaying", "resume"}, {"AdUserClose", "close"}};
        for (String[] step : steps) {
            // AdClickThru carries playerHandles=true and a URL-encoded landing URL. It must fire
            // click tracking and also open the decoded URL in the browser, as checked after the
            // loop.
            bridge.vpaidEvent(step[0], step[0].equals("AdClickThru") ? "playerHandles=true&url=https%3A%2F%2Flanding.example%2Fsurvey" : "");
            assertTrue(step[1], server.await(step[1]));
        }
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://landing.example/survey", browser.getDataString());

        // AdStopped ends the ad, and after the looper idles the host finishes with RESULT_OK.
        bridge.vpaidEvent("AdStopped", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // An event that arrives after the end must fire nothing; the 300 ms sleep gives a stray
        // request time to reach the server.
        bridge.vpaidEvent("AdSkipped", "");
        Thread.sleep(300);
        assertFalse(server.hits.contains("/skip"));
    }

    @Test
    public void volumeDownToZeroFiresMuteAndBackUpFiresUnmute() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starts with the music stream at 15, so the first volume change does not count as a mute.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        start(request(server));
        VpaidBridge bridge = loadPage();
        bridge.vpaidEvent("AdVolumeChange", "");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Two changes at volume 0 must fire mute only once, as the frequency check at the end
        // confirms; raising the volume to 15 again fires unmute.
        bridge.vpaidEvent("AdVolumeChange", "");
        bridge.vpaidEvent("AdVolumeChange", "");
        assertTrue(server.await("mute"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        bridge.vpaidEvent("AdVolumeChange", "");
        assertTrue(server.await("unmute"));
        assertEquals(1, java.util.Collections.frequency(server.hits, "/mute"));
    }

    @Test
    public void skipFiresSkipAndCallbackEvent() throws Exception {
        AdRequest r = request(server);
        // On skip, the callback event must fire alongside the skip tracking, and the host then
        // finishes with RESULT_OK.
        r.callbackEvent = new AdEvent(AdEvent.EventType.Tracking, server.url("callback"), null);
        AdHostActivity activity = start(r);
        loadPage().vpaidEvent("AdSkipped", "");
        assertTrue(server.await("skip"));
        assertTrue(server.await("callback"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void creativeThatDoesNotLoadEndsAsError() throws Exception {
        AdHostActivity activity = start(request(server));
        // Without loadPage, no AdLoaded ever arrives, and seven seconds of looper time must end
        // the ad with the error event and RESULT_AD_ERROR.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(server.await("error"));
        assertTrue(activity.isFinishing());
        assertEquals(AdHostActivity.RESULT_AD_ERROR, shadowOf(activity).getResultCode());
    }

    @Test
    public void pageErrorEndsAsErrorAndLateLoadIsIgnored() throws Exception {
        AdHostActivity activity = start(request(server));
        // A page load error ends the ad with the error event and RESULT_AD_ERROR.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "no host", AdLog.vpaidPlayerUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.await("error"));
        assertEquals(AdHostActivity.RESULT_AD_ERROR, shadowOf(activity).getResultCode());
        // A page finish that comes after the error must not start the creative. String.valueOf
        // turns a null last script into "null", so the check also holds when nothing was
        // evaluated.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AdLog.vpaidPlayerUrl);
        assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("loadAd"));
    }

    @Test
    public void closingBeforeThePageLoadsAndLinksNoAppOpensDoNotCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are gathered so the test can assert there were none;
        // the finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Makes Robolectric throw when a started Intent resolves to no activity, so links that
            // no app opens really fail to start.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            launch(request(server));
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // A custom-scheme link that no app handles must still be consumed, returning true,
            // without throwing.
            assertTrue(client.shouldOverrideUrlLoading(webView, "survey-app://open"));

            // The host is destroyed before the page ever loads, and the delayed work that follows
            // must not crash.
            controller.pause().stop().destroy();
            Thread.sleep(1700);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(crashes.toString(), crashes.isEmpty());
            // A link that arrives after destroy is consumed as well.
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://landing.example/late"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void hostLifeCycleReachesTheAd() throws Exception {
        AdHostActivity activity = start(request(server));
        loadPage();
        ShadowWebView sw = shadowOf(webView);

        controller.pause();
        // Host pause and resume reach the page as pauseAd and resumeAd calls.
        assertTrue(sw.getLastEvaluatedJavascript().contains("'pauseAd'"));
        controller.resume();
        assertTrue(sw.getLastEvaluatedJavascript().contains("'resumeAd'"));

        // Back, menu and search are each consumed by the ad, and none of them closes the host.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertFalse(activity.isFinishing());

        // A connectivity broadcast that reports a connection must reach the page as
        // internetReconnected.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sw.getLastEvaluatedJavascript(), sw.getLastEvaluatedJavascript().contains("internetReconnected"));

        controller.pause().stop().destroy();
        // After destroy, no receiver is left registered with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
