package com.mibeza.sdk.android.videoad.vpaid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mibeza.sdk.android.videoad.AdEvent;
import com.mibeza.sdk.android.videoad.AdLog;
import com.mibeza.sdk.android.videoad.AdRequest;
import com.mibeza.sdk.android.videoad.DeviceInfo;
import com.mibeza.sdk.android.videoad.LocationProvider;
import com.mibeza.sdk.android.videoad.SurveyAdActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Delegate to a webview to handle VPAIDAd event callback
 */
public class VpaidWebView extends WebView {
    private VpaidWebViewClient webViewClient;
    private VpaidChromeClient chromeClient;
    Activity activity;
    Timer loadTimer;
    String pageUrl;
    AdRequest adRequest;
    SurveyAdActivity adController;
    private boolean adLoaded = false;
    Handler timeoutHandler;
    private VpaidBridge jsBridge;
    public int loadTimeoutSeconds = 15;
    public double remainingTime = -1;
    private boolean loadFailed = false;

    // time out when waiting for the creative to respond with AdLoaded
    private int creativeTimeoutMs = 6000;

    static public String blonkUrl = "player.example/315/index.html";
    private JSONObject adParams;
    private int lastVolume;

    public VpaidWebView(Context context, AdRequest request, SurveyAdActivity surveyAdActivity) {
        super(context);
        configureWebView();
        lastVolume = getCurVol();

        adRequest = request;
        adController = surveyAdActivity;
        loadFailed = false;
    }

    /**
     * Configure the settings for the webView
     */
    @SuppressLint("NewApi")
    private void configureWebView() {

        setScrollContainer(false);
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        if (android.os.Build.VERSION.SDK_INT < 23) {
            this.setHorizontalScrollbarOverlay(false);
            this.setVerticalScrollbarOverlay(false);
        }

        WebSettings webSettings = getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (Build.VERSION.SDK_INT >= 11)
            webSettings.setAllowContentAccess(true);
        if (AdLog.getApiLevel() < 19) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        if (AdLog.getApiLevel() >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // Auto Play
        if (AdLog.getApiLevel() >= 17) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        //To allow VPAID JS to use HTTP connect on HTTPS page
        if (AdLog.getApiLevel() >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webViewClient = new VpaidWebViewClient();
        setWebViewClient(webViewClient);
        chromeClient = new VpaidChromeClient();
        setWebChromeClient(chromeClient);

        jsBridge = new VpaidBridge(this);
        addJavascriptInterface(jsBridge, "androidVpaidInterface");
    }

    public void startBlonkLoad(Activity a) {
        activity = a;

        if (AdLog.vpaidPlayerUrl == null) {
            // check if URL is HTTPS
            if (adRequest.getUrl(0).startsWith("https"))
                pageUrl = "https://" + blonkUrl;
            else
                pageUrl = "http://" + blonkUrl;
        } else {
            pageUrl = AdLog.vpaidPlayerUrl;
        }

        // Give it some time before actually trying to load the page
        loadTimer = new Timer();
        loadTimer.schedule(new LoadTimerTask(), 1500);
    }

    class LoadTimerTask extends TimerTask {
        public void run() {
            // cleanUp may null the activity between the cancel and this run
            Activity a = activity;
            if (a == null) return;

            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (loadFailed) return;

                    adLoaded = false;

                    // schedule a timeout to wait for creative to load
                    // if creative is taking too long to load, report an AdError
                    AdLog.debug("SDK_VPAID: Start Blonk load timer");
                    timeoutHandler = new Handler();
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadFailed) {
                                AdLog.debug("SDK_VPAID: page load error already triggered, skip blonk load timeout");
                                return;
                            }

                            if (!adLoaded) {
                                AdLog.debug("SDK_VPAID: Blonk load time out");
                                handleVpaidEvent("AdError", "");
                                loadFailed = true;
                            }
                        }
                    }, creativeTimeoutMs);
                    loadUrl(pageUrl);
                }
            });
        }
    }

    /**
     * VPAID Creative JS will handle next step from its side.
     *
     * @param urlString - url for a JS file
     */
    public void loadCreative(String urlString) {

        addAdParams();

        AdLog.debug("Load the creative");
        String createAdJSCommand = "window.sdk_vpaid_interface.loadAd(" + JSONObject.quote(String.valueOf(urlString)) + ", [" +
                AdLog.getAdWidth() + "," + AdLog.getAdHeight() + "," + "0.00" + "," + "'normal'" + "," +
                "{AdParameters: " + JSONObject.quote(String.valueOf(adRequest.adParameters)) + "}" + "," +
                adParams.toString() + "]);";

        AdLog.debug("Load VPAID Ad with: " + createAdJSCommand);
        runJavascript(createAdJSCommand);
    }


    /**
     * Calling JS to inform VPAID it is being paused
     */
    @Override
    public void onPause() {
        if (adLoaded) {
            AdLog.debug("VPAID: onPause");
            runJavascript("window.sdk_vpaid_interface.callVPAIDMethod('pauseAd')");
        }
    }


    /*
     * Inform VPAID it is being resumed
     */
    @Override
    public void onResume() {
        if (adLoaded) {
            AdLog.debug("VPAID: onResume");
            runJavascript("window.sdk_vpaid_interface.callVPAIDMethod('resumeAd')");
        }
    }

    /* Inform VPAID the internet connection has been changed */
    public void onConnectivityChanged(boolean connected) {
        if (adLoaded) {
            if (connected) {
                runJavascript("window.sdk_vpaid_interface.internetReconnected()");
            } else {
                runJavascript("window.sdk_vpaid_interface.internetLost()");
            }
        }
    }

    /**
     * Spawn a runnable to run the javascript on main thread
     */
    protected void runJavascript(String javascript) {
        if (javascript != null) ((Activity) getContext()).runOnUiThread(new JsEvaluator(javascript));
    }

    public class JsEvaluator implements Runnable {
        String script;

        public JsEvaluator(String js) {
            script = js;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            if (AdLog.getApiLevel() < 19) {
                loadUrl("javascript:" + script);
            } else {
                evaluateJavascript(script, null);
            }
        }
    }

    /**
     * Additional parameters sent with the creative.
     * We send app and device details and, when available, the location.
     */
    protected void addAdParams() {

        if (adParams == null) {
            adParams = new JSONObject();
        }

        try {
            adParams.put("AppID", AdLog.appId);

            Context context = AdLog.context;
            adParams.put("OS", DeviceInfo.os);
            adParams.put("OS_version", DeviceInfo.osVersion);
            adParams.put("carrier", DeviceInfo.carrier);
            adParams.put("connection", DeviceInfo.connection);
            adParams.put("make", DeviceInfo.make);
            adParams.put("sdk_version", DeviceInfo.sdkVersion);
            adParams.put("udid", DeviceInfo.udid);
            adParams.put("opt-out", DeviceInfo.optOut);
            adParams.put("androidID", DeviceInfo.androidId);
            adParams.put("AndroidVersion", AdLog.getApiLevel());
            adParams.put("AndroidTargetVersion", AdLog.getTargetApiLevel());
            adParams.put("canCall", AdLog.canCall());

            try {
                LocationProvider.update(context, true);
                adParams.put("Lat", LocationProvider.latitude);
                adParams.put("Long", LocationProvider.longitude);
            } catch (Exception e) {
                AdLog.logException(e);
            }

        } catch (Exception e) {
            AdLog.debug("Failed to add additional parameters");
        }
    }

    /**
     * Maps a VPAID event from the creative to the matching VAST tracking event.
     */
    public void handleVpaidEvent(String type, String params) {

        if(adController.adRequest == null || adController.finished)
            return;

        switch (type) {
            case "AdLoaded":
                //The VPAID creative has been initialized and loaded
                AdLog.debug("SDK_VPAID: Vpaid adLoaded, stopping init timer");
                adLoaded = true;
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }
                break;

            case "AdStarted":
                //The video creative has begun playing
                Log.d("SDK_VPAID: ", "Vpaid adStarted received, fire VAST 'creativeView'");
                adController.fireEventNamed("creativeView");
                break;

            case "AdImpression":
                //A creative and video linear slot would be responsible of sending this event
                Log.d("SDK_VPAID: ", "Vpaid adImpression received, fire VAST 'adImpression'");
                //adImpression fire
                adController.fireEventOfType(AdEvent.EventType.VideoImpression);
                adController.fireEventNamed("impression");
                break;

            case "AdVideoStart":
                //Indicates that the video creative has started playing
                Log.d("SDK_VPAID: ", "Vpaid adVideoStart received, fire VAST 'start'");
                adController.fireEventNamed("start");
                break;

            case "AdVideoFirstQuartile":
                //Indicates that first quartile of the video creative has been reached
                Log.d("SDK_VPAID: ", "Vpaid 1st quartile received, fire VAST 'firstQuartile'");
                adController.fireEventNamed("firstQuartile");
                break;

            case "AdVideoMidpoint":
                //Indicates that midpoint of the video creative has been reached
                Log.d("SDK_VPAID: ", "Vpaid midpoint received, fire VAST 'midpoint'");
                adController.fireEventNamed("midpoint");
                break;

            case "AdVideoThirdQuartile":
                //Indicates that third quartile of the video creative has been reached
                Log.d("SDK_VPAID: ", "Vpaid 3rd quartile received, fire VAST 'thirdQuartile'");
                adController.fireEventNamed("thirdQuartile");
                break;

            case "AdVideoComplete":
                // The video has completed playing.
                Log.d("SDK_VPAID: ", "Vpaid video complete received, fire VAST 'complete'");
                adController.fireEventNamed("complete");
                break;

            case "AdClickThru":
                //The video has been clicked.
                Log.d("SDK_VPAID: ", "Vpaid AdClickThru received, fire VAST 'ClickTracking'");
                //fires VAST ClickTracking
                adController.fireEventNamed("click");

                // The playerHandles string should be considered a boolean value
                // and its expected value should be either "true" or "false".
                // Indicates whether the video player handles what happens after the ad is clicked.
                // make clickable URL when `playerHandles` == true
                if (params != null && params.length() > 0) {

                    String validParams = "http://goodurl.com?" + params;

                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(validParams);
                    String playHandleStr = sanitizer.getValue("playerHandles");
                    String clickThrough = sanitizer.getValue("url");

                    if (playHandleStr != null
                            && Boolean.parseBoolean(playHandleStr)
                            && clickThrough != null
                            && URLUtil.isValidUrl(clickThrough)) {
                        adController.openWebPage(clickThrough);
                    }
                }
                break;

            case "AdSkipped":
                //The video was skipped
                Log.d("SDK_VPAID: ", "Vpaid adSkipped received, fire VAST 'skip'");
                adController.fireEventNamed("skip");
                adController.finishAd(false);
                break;

            case "AdStopped":
                //The creative has stopped playing under one of the following conditions:
                //*The creative ended itself
                //*The creative received a stopAd() method call.
                //*The video player stops the creative for some reason.
                Log.d("SDK_VPAID: ", "Vpaid adStopped received, stop the Ad");
                adController.finishAd(false);
                break;

            case "AdError":
                //An error occurred that prevented the creative to continue. The creative should release all resources and quit.
                Log.d("SDK_VPAID: ", "Vpaid AdError received, fire VAST'");
                adController.fireEventNamed("error");
                adController.finishAd(true);
                break;

            case "AdLog":
                //Some informative message has happened.
                Log.d("SDK_VPAID: ", "Vpaid " + type + " received, no SDK reaction");
                break;

            case "AdVolumeChange":
                //The volume has changed.
                int newVol = getCurVol();

                Log.d("SDK_VPAID: ", "Vpaid AdVolumeChange received.");

                if (newVol == 0 && lastVolume > 0) {
                    Log.d("SDK_VPAID: ", "Fire Vast mute");
                    adController.fireEventNamed("mute");
                } else if (newVol > 0 && lastVolume == 0) {
                    Log.d("SDK_VPAID: ", "Fire Vast unmute");
                    adController.fireEventNamed("unmute");
                }
                lastVolume = newVol;
                break;

            case "AdRemainingTimeChange":
                //The ad remaining time is about to change
                break;

            case "AdSizeChange":
                //The creative size has changed.
            case "AdDurationChange":
                //The ad remaining time has changed
            case "AdSkippableStateChange":
                //The skippable state of the ad has changed
            case "AdLinearChange":
                //The ad's linearity has changed
            case "AdExpandedChange":
                //The ad's expanded has changed
            case "AdInteraction":
            case "AdUserMinimize":
                //The user clicks the minimize button of the ad indicating that they want it smaller than the current size.
                Log.d("SDK_VPAID: ", "Vpaid " + type + " received, no SDK reaction");
                break;

            case "AdUserClose":
                //The user closed the ad.
                Log.d("SDK_VPAID: ", "Vpaid AdUserClose received, fire VAST ''");
                adController.fireEventNamed("close");
                break;

            case "AdUserAcceptInvitation":
                Log.d("SDK_VPAID: ", "Vpaid AdUserAcceptInvitation received, fire VAST 'acceptInvitation'");
                adController.fireEventNamed("acceptInvitation");
                break;

            case "AdPaused":
                Log.d("SDK_VPAID: ", "Vpaid AdPaused received, fire VAST ''");
                adController.fireEventNamed("pause");
                break;

            case "AdPlaying":
                Log.d("SDK_VPAID: ", "Vpaid AdPlaying received, fire VAST ''");
                adController.fireEventNamed("resume");
                break;

            default:
                Log.d("SDK_VPAID: ", "Unknow VPAID event: " + type);
                break;
        }
    }

    @SuppressLint("NewApi")
    private int getCurVol() {
        AudioManager audioManager = (AudioManager) AdLog.context.getSystemService(Context.AUDIO_SERVICE);
        boolean isMute = false;
        if (AdLog.getApiLevel() > 22) {
            isMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        }
        if (isMute) {
            DeviceInfo.volume = 0;
        } else {
            float sysVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            DeviceInfo.volume = (int) ((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / sysVol) * 10);
        }

        return DeviceInfo.volume;
    }

    /*
     * !!!Call when the WebView will be out of use: This method destroys the WebView content and frees up resources!!!
     */
    public void cleanUp() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }

        if (timeoutHandler != null) {
            AdLog.debug("VPAID: Clean up, clearing timer");
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }

        if (jsBridge != null) {
            jsBridge = null;
        }

        activity = null;

        clearHistory();
        clearCache(true);
        destroyDrawingCache();
        loadUrl("about:blank");
    }

    /**
     * A custom implementation of WebViewClient that tracks the page load, starts the creative load
     * and opens navigations outside the WebView.
     */
    private class VpaidWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            AdLog.debug("On page finished: " + url);
            if (loadFailed) {
                AdLog.debug("Error loading page, return");
                return;
            }

            if (pageUrl.equals(url)) {
                if (timeoutHandler != null) {
                    AdLog.debug("SDK_VPAID: Page loaded, clearing blonk load timeout");
                    timeoutHandler.removeCallbacksAndMessages(null);
                }

                // schedule a timeout
                // if creative is taking too long to load, report an AdError
                AdLog.debug("SDK_VPAID: Starting creative load timeout");
                timeoutHandler = new Handler();
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdLog.debug("VPAID: creative load timeout");
                        if (!adLoaded) {
                            AdLog.debug("VPAID: ad not loaded yet, timeout");
                            handleVpaidEvent("AdError", "");
                            loadFailed = true;
                        }
                    }
                }, creativeTimeoutMs);

                loadCreative(adRequest.getUrl(0));

            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            final Uri uri = request.getUrl();
            int errorCode = error.getErrorCode();
            String errorDetail = error.getDescription().toString();
            reportLoadError(webView, errorCode, errorDetail, uri);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String errorDetail, String failingUrl) {
            super.onReceivedError(webView, errorCode, errorDetail, failingUrl);
            reportLoadError(webView, errorCode, errorDetail, Uri.parse(failingUrl));
        }

        private void reportLoadError(WebView webView, int errorCode, String errorDetail, final Uri uri) {
            AdLog.debug("VPAID: page load error - " + uri.toString());

            String urlString = uri.toString();

            if (!urlString.startsWith(pageUrl))
                return;

            if (timeoutHandler != null) {
                AdLog.debug("SDK_VPAID: Clearing Blonk load timer");
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler = null;
            }

            loadFailed = true;

            handleVpaidEvent("AdError", "");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String uri) {
            return openExternally(Uri.parse(uri));
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            final Uri uri = request.getUrl();
            return openExternally(uri);
        }

        private boolean openExternally(Uri uri) {
            AdLog.debug("VPAID Creative loading URL: " + uri.toString());
            if (activity == null) return true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AdLog.debug("VPAID: no app opens " + uri);
            }
            return true;
        }
    }

    /**
     * A custom implementation of WebChromeClient that logs JS alerts and console messages
     */
    private class VpaidChromeClient extends WebChromeClient {

        public VpaidChromeClient() {
            super();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d("VPAID JS ALERT", message);
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("VPAID CONSOLE MESSAGE", consoleMessage.message());
            return true;
        }
    }

}
