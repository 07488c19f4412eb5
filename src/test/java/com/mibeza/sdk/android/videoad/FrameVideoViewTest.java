/*
 * Tests FrameVideoView placed in a scrolling feed. It covers start; taps that expand and shrink
 * the view through the host callbacks; pause and resume as scrolling moves the view out of and
 * back into view; stop and release; error reporting when the creative never loads; and the
 * verification trackers. The test class is itself the AdHost and records expand and shrink calls.
 * Each tracked event is checked by awaiting its path on a TrackingServer that the request's event
 * URLs point to.
 */
package com.mibeza.sdk.android.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mibeza.sdk.android.videoad.vpaid.VpaidWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameVideoViewTest implements AdViewBase.AdHost {

    TrackingServer server;
    Activity activity;
    ScrollView scroll;
    /**
     * Host callbacks in call order, compared with the expected sequences after taps.
     */
    List<String> hostCalls = new ArrayList<String>();

    public void expand() { hostCalls.add("expand"); }
    public void shrink() { hostCalls.add("shrink"); }
    public int width() { return 320; }
    public int height() { return 470; }

    @Before
    public void setUp() throws Exception {
        server = new TrackingServer();
        // Points the static player page URL at the server. tearDown clears it so later tests get
        // the built-in page.
        AdLog.vpaidPlayerUrl = server.url("player.html");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        AdLog.vpaidPlayerUrl = null;
        // These static switches are shared by all tests in the process, so the verification tests'
        // values are undone here.
        AdLog.moatEnabled = AdLog.iasEnabled = false;
    }

    AdRequest request() {
        // Reuses the full-screen test's request and adds the three in-feed events, each at a
        // server path named after its type, plus a touch event.
        AdRequest r = SurveyAdTest.request(server);
        for (AdEvent.EventType t : new AdEvent.EventType[]{AdEvent.EventType.InFeedStarted,
                AdEvent.EventType.InFeedPaused, AdEvent.EventType.InFeedResumed})
            r.events.add(new AdEvent(t, server.url(t.name()), null));
        r.touchEvent = new AdEvent(AdEvent.EventType.Touch, server.url("touch"), null);
        return r;
    }

    /** An app's feed: the ad 200 px high between a header and a long tail. */
    FrameVideoView inFeed(AdRequest r) {
        // Built 300 by 200 with this test as host; the same AdRequest serves as both model and
        // listener.
        FrameVideoView view = new FrameVideoView(activity, r, r, 300, 200, this);
        LinearLayout feed = new LinearLayout(activity);
        feed.setOrientation(LinearLayout.VERTICAL);
        feed.addView(new View(activity), new LinearLayout.LayoutParams(300, 100));
        feed.addView(view, new LinearLayout.LayoutParams(300, 200));
        // Below the 100 px header, the ad spans y 100 to 300 of the feed, and the 2000 px tail
        // leaves room to scroll it out of view.
        feed.addView(new View(activity), new LinearLayout.LayoutParams(300, 2000));
        scroll = new ScrollView(activity);
        scroll.addView(feed);
        activity.setContentView(scroll);
        // startAd runs after the view is attached, and the idle then flushes what it posted to the
        // main looper.
        view.startAd();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // One touch at (50, 50) inside the view, stamped with the current uptime.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, 50, 0));
    }

    /** Robolectric draws no frames, so the scroll is reported here as a frame would report it. */
    void scrollTo(int y) {
        scroll.scrollTo(0, y);
        // The hidden ViewTreeObserver method is reached by reflection, and the idle then runs
        // whatever the scroll listeners posted.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inFeedAdStartsTogglesSizeFollowsScrollAndStops() throws Exception {
        FrameVideoView view = inFeed(request());
        // The view's first child is the container that holds the web view; after stopAd the
        // container must be empty.
        ViewGroup container = (ViewGroup) view.getChildAt(0);
        assertTrue(container.getChildAt(0) instanceof VpaidWebView);
        assertTrue(server.await("InFeedStarted"));

        // Two taps, each followed by 500 ms of looper time, must first expand and then shrink the
        // view and fire the touch event.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN);
            touch(view, MotionEvent.ACTION_UP);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(List.of("expand", "shrink"), hostCalls);
        assertTrue(server.await("touch"));

        // At scroll 250, only rows 250 to 300 of the ad stay in view, which is 50 of its 200 px or
        // 25 %, below the default pause threshold of 50 % in AdModel. Scrolling back to 0 puts the
        // ad at 100 to 300 again.
        scrollTo(250);
        assertTrue(server.await("InFeedPaused"));
        // A resume must not fire while the ad is still out of view.
        assertFalse(server.hits.contains("/InFeedResumed"));
        scrollTo(0);
        assertTrue(server.await("InFeedResumed"));

        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After one more tap expands the view, collapseIfExpanded shrinks it and reports true; a
        // second call, with nothing left to collapse, reports false.
        assertTrue(view.collapseIfExpanded());
        assertFalse(view.collapseIfExpanded());
        assertEquals(List.of("expand", "shrink", "expand", "shrink"), hostCalls);

        view.stopAd();
        assertEquals(0, container.getChildCount());
        // No broadcast receiver may stay registered with the application after stopAd.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void stoppingAnAdThatNeverStartedReleasesWithoutError() {
        AdRequest r = request();
        // stopAd on a view that never started must release it without logging an error under the
        // SDK's tag.
        new FrameVideoView(activity, r, r, 300, 200, this).stopAd();
        String log = logs("VideoAd").toString();
        assertFalse(log, log.contains("TremorLog_error"));
    }

    @Test
    public void inFeedCreativeThatDoesNotLoadReportsErrorAndKeepsTheAppRunning() throws Exception {
        inFeed(request());
        // A real sleep, then seven seconds of looper time, with no page load ever reported.
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(server.await("error"));
        // An in-feed failure fires the error event but leaves the host Activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void verificationTrackersFollowTheAdWhenEnabled() throws Exception {
        // Both the global AdLog switches and the request's own settings are turned on; the next
        // test shows that the global switches alone start nothing.
        AdLog.moatEnabled = AdLog.iasEnabled = true;
        AdRequest r = request();
        r.settings.moatEnabled = r.settings.iasEnabled = true;
        r.settings.moatAdIds = new HashMap<String, String>(Collections.singletonMap("level1", "survey-7"));
        r.settings.iasScripts = List.of("https://verify.example/omid.js");
        FrameVideoView view = inFeed(r);
        // The first MoatStub line must carry the ad id map, a 0 and the view's class. The first
        // IasStub line opens a session with the partner string, the script and the view's class
        // name, and the script must then report loaded and impression.
        assertTrue(logs("MoatStub").get(0).matches("trackVideoAd .*\\{level1=survey-7\\} 0 .*FrameVideoView.*"));
        assertTrue(logs("IasStub").get(0).startsWith("session mibeza-1.0.0 https://verify.example/omid.js on " + FrameVideoView.class.getName()));
        assertTrue(logs("IasStub").containsAll(List.of("loaded https://verify.example/omid.js", "impression https://verify.example/omid.js")));

        view.pauseAd();
        view.resumeAd();
        // pauseAd and resumeAd reach both trackers, as paused and playing events on one and as
        // pause and resume lines on the other.
        assertTrue(logs("MoatStub").contains("dispatchEvent AD_EVT_PAUSED 0"));
        assertTrue(logs("MoatStub").contains("dispatchEvent AD_EVT_PLAYING 0"));
        assertTrue(logs("IasStub").contains("pause https://verify.example/omid.js"));
        assertTrue(logs("IasStub").contains("resume https://verify.example/omid.js"));
        view.stopAd();
        // stopAd sends the stopped event and the stop line.
        assertTrue(logs("MoatStub").contains("dispatchEvent AD_EVT_STOPPED 0"));
        assertTrue(logs("IasStub").contains("stop https://verify.example/omid.js"));
    }

    @Test
    public void verificationTrackersStayOffWithoutTheSettings() throws Exception {
        AdLog.moatEnabled = AdLog.iasEnabled = true;
        FrameVideoView view = inFeed(request());
        view.pauseAd();
        view.resumeAd();
        // Without the request's settings, neither stub logs anything, even with the global
        // switches on.
        assertTrue(logs("MoatStub").isEmpty());
        assertTrue(logs("IasStub").isEmpty());
    }

    static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        // Collects, in order, the messages Robolectric's ShadowLog recorded under the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }
}
