package com.mibeza.sdk.android.videoad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mibeza.sdk.android.videoad.vpaid.VpaidWebView;

import java.util.List;

public class SurveyAdActivity extends AdActivity {

	VpaidWebView webView;
	RelativeLayout container;
	Boolean paused = false;
	public Boolean finished = false;
	
	AdViewController viewController;
	
	public SurveyAdActivity(AdConfig.AdListener listener, Activity hostActivity,
			AdRequest request) {
		super(hostActivity, listener);
		this.adRequest = request;

		//Setup View Controller
		viewController = new AdViewController(hostActivity, listener, adRequest.q());
		
		//Initialize Activity
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature must be requested before setContentView below, or Android throws.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AdLog.a(activity.getWindow());
		webView = new VpaidWebView(activity, adRequest, this);
		container = new RelativeLayout(activity);
		RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.addView(webView, rl_lp);
		activity.setContentView(container);
		
		//Start load
		webView.startBlonkLoad(activity);

		AdManager.a(true);
		AdManager.a(webView);

		paused = false;
		finished = false;
		
		//Register for connectivity change
		activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * This form builds no views, starts no load and registers no receiver. The caller is expected
	 * to use createContentView and restart.
	 */
	public SurveyAdActivity(AdConfig.AdListener listener, Activity hostActivity,
			AdRequest request, boolean deferStart) {
		super(hostActivity, listener);
		this.adRequest = request;

		//Setup View Controller
		viewController = new AdViewController(hostActivity, listener, adRequest.q());
		
		//Initialize Activity
		AdLog.a(activity.getWindow());
	}

	/**
	 * Replaces both the container and web view fields with new instances each call; the web view
	 * it replaces is cleaned up.
	 */
	public RelativeLayout createContentView(){
		if (webView != null) webView.cleanUp();
		container = new RelativeLayout(activity);
		RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webView = new VpaidWebView(activity, adRequest, this);
		container.setGravity(Gravity.CENTER);
		container.addView(webView, rl_lp);
		return container;
	}

	public void restart(){
		//Start load
		webView.startBlonkLoad(activity);
		activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		paused = false;
		finished = false;
	}

	@Override
	public AdConfig.AdType getType() {
		return AdConfig.AdType.SurveyInternal;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onDestroy() {
		//Unregister for connectivity change. The four-argument form registers only in restart(),
		//so the receiver may not be registered; the release below must run either way.
		try {
			activity.unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
			AdLog.debug("Connectivity receiver was not registered");
		}
		
		//Release instances
		if(webView != null) {
			// Detaches the web view before cleanUp. Nulling it makes later pause, resume and
			// connectivity calls skip it.
			container.removeAllViews();
			webView.cleanUp();
			webView = null;
		}
		if (adRequest != null) {
			adRequest.c();
			adRequest = null;
		}
	}

	@Override
	public void onPause() {
		if(webView != null) {
			webView.onPause();
		}
		paused = true;
	}

	@Override
	public void onResume() {
		if(webView != null) {
			webView.onResume();
		}
		paused = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU) {
		    return true;
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            // handle back button...
        	if(webView.canGoBack()) {
        		webView.goBack();
        	}
        	return true;
        }
		return false;
	}
	
	public void finishAd(boolean dispatchListener){
		// Makes finishing happen once: later calls return before touching the controller or host.
		// Only restart() clears the flag again.
		if (finished) return;
		finished = true;

		viewController.a();
		
		// Without listener dispatch, the request's callback event, if it has one, is shown through
		// the view controller instead of notifying the host.
		if (!dispatchListener){
			AdEvent cbEvent = adRequest.C();
			if (cbEvent != null) {
				viewController.a(cbEvent, -1, (List<String>) null , -1);
				viewController.a(cbEvent);
			}
		} else if (adHost != null) {
			adHost.l();
		}

		// The hand-off to the host always runs on the UI thread, so finishAd may be called from
		// any thread. This activity is passed as the AdConfig. An in-feed ad has no host Activity,
		// so it hands off nothing.
		activity.runOnUiThread(new DispatchRunnable(this));
	}
	
	public void fireEventNamed(String name){
		AdEvent ev = adRequest.c(name);
		if (ev != null) {
			viewController.a(ev, -1, (List<String>) null, -1);
			viewController.a(ev);
		}
	}
	
	public void fireEventOfType(AdEvent.EventType type){
		AdEvent ev = adRequest.a(type);
		if (ev != null) {
			viewController.a(ev, -1, (List<String>) null, -1);
			viewController.a(ev);
		}
	}
	public void openWebPage(String url){
		AdEvent ev = new AdEvent(AdEvent.EventType.Web, url, null);
		// The String cast selects the overload taking a String, unlike the firing methods above, which
		// pass a List. Acting on the Web event opens the page in the browser.
		viewController.a(ev, -1, (String)null, -1);
		viewController.a(ev);
	}
	
	private class DispatchRunnable implements Runnable {
		private AdConfig adConfig;
		public DispatchRunnable(AdConfig config){
			adConfig = config;
		}
		@Override
		public void run() {
			if (adHost != null) adHost.a(adConfig);
		}
	}
	
	/**
	 * Connectivity change Broadcast Receiver
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without extras are ignored. Reports true for a connected or connecting
			// network, false only when no connectivity is flagged, and nothing otherwise.
			if(intent.getExtras()!=null) {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni=cm.getActiveNetworkInfo();
				if(ni!=null && ni.isConnectedOrConnecting()) {
					AdLog.d("Internet Connected");
					if (webView!=null) webView.onConnectivityChanged(true);
				} else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					AdLog.d("Internet Disconnected");
					if (webView!=null) webView.onConnectivityChanged(false);
				}
			}
		}
	};
}
