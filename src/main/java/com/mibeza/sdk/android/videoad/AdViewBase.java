/*
 * Base frame layout for a video ad view. A single tap toggles the view between an expanded and a
 * normal state, and playback pauses or resumes as the view scrolls in and out of sight in a feed.
 * The constructor hooks scroll and global-layout callbacks to checkInFeedVisibility. That method
 * reads thresholds from adModel and calls the subclass's pauseAd, resumeAd and dispatchEvent on
 * the UI thread. The tap handler and isMostlyVisible share the expanded flag, and each change of
 * it is reported to the AdHost. Touches pass through dispatchTouchEvent to the gesture detector
 * before normal dispatch.
 */
package com.mibeza.sdk.android.videoad;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.mibeza.sdk.android.videoad.verification.IasTracker;
import com.mibeza.sdk.android.videoad.verification.MoatTracker;

public abstract class AdViewBase extends FrameLayout {
    private String logTag ="AdView";
    private boolean expanded = false;
	private boolean transitioning = false;
    protected Activity activity = null;
    protected AdModel adModel = null;
    protected MoatTracker moatTracker = null;
    protected IasTracker iasTracker = null;
	protected AdHost host = null;
	private GestureDetector gestureDetector = null;
	/**
	 * inFeed turns true on the first start-threshold crossing and is never cleared here.
	 * inFeedPaused marks a pause caused by scrolling out of view. suspended, set through
	 * setSuspended, blocks the pause branch until a later visible check clears it.
	 */
	protected boolean inFeed=false;
	protected boolean inFeedPaused=false;
	private boolean suspended = false;

	public AdViewBase(Activity activity, AdModel adModel, AdHost host) {
		super(activity);

		this.host = host;
		this.adModel = adModel;
		this.activity = activity;
		this.expanded=false;
		initGestureDetector();
		// Both scrolling and layout changes re-run the visibility check, so playback can start on
		// the first layout where the view is visible enough.
		getViewTreeObserver().addOnScrollChangedListener(this::checkInFeedVisibility);
		getViewTreeObserver().addOnGlobalLayoutListener(this::checkInFeedVisibility);
	}

	public abstract void startAd();

	public abstract void stopAd();

	public abstract void pauseAd();

    public abstract boolean resumeAd();

	public abstract void onFrameShown();

	public abstract void onFrameHidden();

	public abstract void onVisibilityChanged(int visibility);

	protected abstract void dispatchEvent(AdEvent e);

	protected abstract void setOverlayShown(boolean show);

	protected abstract void hideOverlay();

	public abstract void setSize(int width, int height);

	protected boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	protected boolean isExpanded() {
		return expanded;
	}

	protected boolean isTransitioning() {
		return transitioning;
	}

	/**
	 * The guard keeps repeated calls from reaching host.expand() twice, and transitioning is
	 * cleared whenever the state actually changes.
	 */
	protected void expandView() {
		if (!expanded) {
			expanded = true;
			transitioning = false;
			host.expand();
		}
	}

	/**
	 * Like expandView(), this calls host.shrink() only when the view is expanded.
	 */
	protected void collapseView() {
		if (expanded) {
            expanded = false;
            transitioning = false;
            host.shrink();
        }

	}

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            boolean toggled = false;

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Each confirmed single tap flips between expanded and collapsed, and the host is
                // told through expandView or collapseView.
                if (!expanded) {
                    expandView();
                } else {
                    collapseView();
                }

                // In debug logging mode a separate flag alternates between showing and hiding the
                // overlay on each tap, independent of the expanded state.
                if (AdLog.isDebugEnabled()) {
                    toggled = !toggled;
                    if (toggled)
                        setOverlayShown(true);
                    else
                        hideOverlay();
                }
                return true;
            }
        });
    }

    /**
     * Returns whether at least percent of the view's area lies on screen, and an expanded view
     * always counts. Example: a 400x300 view whose visible rect is 400x150 gives 60000*100/120000
     * = 50, so a threshold of 50 passes and 51 fails, since the integer division rounds down.
     */
    protected boolean isMostlyVisible(int percent) {
        int width = getWidth();
        int height = getHeight();

        // A zero width or height would divide by zero below, so those cases return false first.
        if (width == 0 || height == 0 || getVisibility() != View.VISIBLE)
            return false;

        if (expanded)
            return true;

        Rect rect = new Rect(-1, -1, -1, -1);
        boolean isVisible = getGlobalVisibleRect(rect);

        final int visibleArea = rect.width() * rect.height();
        final int visiblePercent = (visibleArea * 100) / (width * height);
        // A rect at the origin or still at its initial value counts as not visible
        if ((rect.left == 0 && rect.top == 0) ||
                (rect.left == -1 && rect.top == -1)) {
            AdLog.d("rect = " + rect);
            return false;
        }

        return (isVisible && visiblePercent >= percent);
    }

    /**
     * Drives in-feed playback from visibility. While playing in the feed and not suspended, it
     * pauses once the view drops below the pause threshold. Otherwise it starts or resumes once
     * the view passes the start threshold (before the first start) or the resume threshold (after
     * it).
     */
    protected void checkInFeedVisibility() {

        if (!suspended && inFeed && !inFeedPaused) {
            if(!isMostlyVisible(adModel.inFeedPauseThreshold)) {

                // The pause and its event are posted to the UI thread, and inFeedPaused is set
                // there, so the pause branch is skipped on the next check.
                activity.runOnUiThread(new Runnable() {
                                           public void run() {
                                               final AdEvent e = adModel.getEvent(AdEvent.EventType.InFeedPaused);
                                               if (e != null) {
                                                   dispatchEvent(e);
                                               }
                                               pauseAd();
                                               inFeedPaused = true;
                                           }
                                       }
                );
            }
        } else if(isMostlyVisible(inFeed ? adModel.inFeedResumeThreshold : adModel.inFeedStartThreshold)) {

            // Reached when the view is suspended, not yet started, or already paused, and it now
            // passes the chosen threshold.
            activity.runOnUiThread(new Runnable() {
                                       public void run() {
                                           suspended = false;
                                           // Only a first start or a return from a scroll pause
                                           // fires an event, so clearing a suspension while
                                           // playing resumes without one.
                                           if(!inFeed||inFeedPaused) {
                                               final AdEvent e = adModel.getEvent(inFeed ? AdEvent.EventType.InFeedResumed : AdEvent.EventType.InFeedStarted);
                                               if (e != null) {
                                                   dispatchEvent(e);
                                               }
                                           }
                                           resumeAd();
                                           inFeedPaused = false;
                                           inFeed = true;
                                       }
                                   }
            );
        }
    }

    /**
     * Returns true only when a collapse actually happened, so the caller knows whether the request
     * was consumed.
     */
    public boolean collapseIfExpanded() {
        if (isExpanded()) {
            collapseView();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored, so children still receive every event.
        onTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Fires the model's touch event once per gesture, on the down action, and returning
        // super's result leaves interception to FrameLayout.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && adModel.touchEvent != null){
            dispatchEvent(adModel.touchEvent);
        }
        return super.onInterceptTouchEvent(ev);
    }

    protected void setSuspended(boolean suspended){
        this.suspended = suspended;
    }

    /**
     * Returns null here, and FrameVideoView keeps this default.
     */
    public VideoView getCurrentVideoView(){
        return null;
    }

    public interface AdHost {
        void expand();

        void shrink();

        int width();

        int height();
    }
}
