/*
 * Shows a web dashboard in a WebView fragment and manages the page, the scripts injected into it
 * and a screenshot placeholder shown over it while it loads. loadDashboard builds the URL with
 * buildDashboardUrl. On each page finish, PageClient injects the viewport, bridge and print
 * scripts, arms the script, 2FA and auto-tap timers, sends activate and restarts the LoadMonitor.
 * Monitor callbacks mark the page settled and call requestRender, which runs scheduleCapture, then
 * captureScreenshot, then onCaptureResult, and stores the shot on the io scheduler. Until the page
 * settles, tryCapture shows the last stored shot for this slide and zone size. The flags onGlass,
 * hidden, settled, capturing and shotPending gate all of this, and releaseResources disposes every
 * timer.
 */
package dashboard;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bastiaanjansen.otp.TOTP;

import androidx.fragment.app.Fragment;

import com.melrizo.player.App;
import com.melrizo.player.util.Connectivity;
import com.melrizo.player.util.HostBridge;
import com.melrizo.player.util.Logger;
import com.melrizo.player.util.MainThread;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.util.Toasts;
import com.melrizo.player.util.WebViewSetup;
import com.melrizo.player.util.dashboardshots.LoadMonitor;
import com.melrizo.player.util.dashboardshots.ShotCapture;
import com.melrizo.player.util.otp.HMACAlgorithm;
import com.melrizo.player.view.base.BaseWebChromeClient;
import com.melrizo.player.view.base.BaseWebViewClient;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.slide.data.WebSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.KioskSession;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import shots.ImageHash;
import shots.ShotPlaceholder;
import shots.ShotStore;

/**
 * Subclasses supply the slide data type and the WebView type. The fragment listens to the host
 * bridge only when configureWebView registers it for hostMessaging, and releaseResources removes
 * it again.
 */
public abstract class DashboardSlide<DATA extends WebSlideData, WEBVIEW extends WebView> extends WebSlideFragment<DATA, WEBVIEW> implements HostBridge.Listener, HostMessageReceiver {
    /**
     * WebView client installed by configureWebView. Its callbacks read and write the outer
     * fragment's fields and timers directly, so they run in the fragment's state rather than in
     * their own.
     */
    protected class PageClient extends BaseWebViewClient {
        /**
         * Uses the runtime subclass name, so crash logs name the concrete slide type rather than
         * this base class.
         */
        private final String tag = DashboardSlide.this.getClass().getSimpleName();

        /**
         * Disposes any earlier timer first, so at most one viewport re-injection is pending per
         * page finish. The callback checks webView for null because the view can be released
         * during the 5000 ms wait.
         */
        private void scheduleSettleCheck() {
            if (viewportTimer != null) {
                viewportTimer.dispose();
            }
            viewportTimer = Single.timer(5000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> this.onViewportTimer(aLong));
        }

        /**
         * The delay is configured in seconds and converted to milliseconds: 3 becomes 3000 ms,
         * while 0 or a negative value falls back to 5000 ms.
         */
        private void scheduleScript() {
            if (scriptTimer != null) {
                scriptTimer.dispose();
            }
            // The early return also skips scheduleTwoFa, so the 2FA timer is only armed alongside
            // a user script.
            if (TextUtils.isEmpty(slideData.script)) return;
            int delayExecute = slideData.assets.javascriptDelayExecute;
            if (delayExecute <= 0) delayExecute = 5000;
            else delayExecute *= 1000;
            scriptTimer = Single.timer(delayExecute, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> this.onScriptDelayElapsed(aLong));
            if (!TextUtils.isEmpty(slideData.twoFactorSecret)) {
                scheduleTwoFa();
            }
        }

        /**
         * Same pattern as the script timer, with its own default: a configured 4 becomes 4000 ms,
         * and 0 or less becomes 10000 ms. Any earlier 2FA timer is disposed first.
         */
        private void scheduleTwoFa() {
            if (twoFa2FATimer != null) {
                twoFa2FATimer.dispose();
            }
            int delayExecute = slideData.assets.javascriptDelay2FAExecute;
            if (delayExecute <= 0) delayExecute = 10000;
            else delayExecute *= 1000;
            twoFa2FATimer = Single.timer(delayExecute, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> this.onTwoFaTimer(aLong));
        }

        /**
         * Returns null when either the assets or the secret is missing. Otherwise it builds a TOTP
         * for the current time, with the digit count and HMAC algorithm overridden only when
         * configured.
         */
        private String buildTwoFACode() {
            Assets assets = slideData.assets;
            String key = slideData.twoFactorSecret;
            if (assets != null && key != null) {
                // The secret string's own bytes are used as the key as-is, without any decoding
                // step.
                TOTP.Builder builder = new TOTP.Builder(key.getBytes());
                if (assets.digitsTwoFA > 0) {
                    builder.withPasswordLength(assets.digitsTwoFA);
                }
                if (!TextUtils.isEmpty(assets.algorithmTwoFA)) {
                    builder.withAlgorithm(HMACAlgorithm.fromName(assets.algorithmTwoFA));
                }
                return builder.build().now();
            }
            return null;
        }

        /**
         * Timer callbacks can fire after the WebView has been released, hence the null check
         * before injecting.
         */
        private void onViewportTimer(Long aLong) {
            if (webView != null) injectViewportScript();
        }

        private void onScriptDelayElapsed(Long aLong) {
            runUserScript();
        }

        /**
         * Publishes the code current at the moment the timer fires as window.recordTwoFA, for page
         * scripts to read.
         */
        private void onTwoFaTimer(Long aLong) {
            if (webView == null) return;
            String otp = buildTwoFACode();
            if (!TextUtils.isEmpty(otp)) {
                runScript(
                        "javascript: (function() { window.recordTwoFA = '" + otp + "'; })();");
            }
        }

        private void onTouchTimer(Long aLong) {
            // Copies the field once, so the null check and the tap use the same reference.
            WebView wv = webView;
            if (wv != null) simulateTap(wv);
        }

        // Simulates a tap on the page every 3 seconds when auto-touch is enabled
        private void scheduleAutoplay() {
            // A per-slide autoTouch value overrides the app setting: "1" in any case enables the
            // tap, and any other non-empty value disables it. An empty value defers to
            // appSettings.isAutoTouch().
            String autoTouch = slideData.autoTouch;
            if (!TextUtils.isEmpty(autoTouch)) {
                if (!autoTouch.equalsIgnoreCase("1")) return;
            } else if (!appSettings.isAutoTouch()) return;
            if (autoplayTimer != null) {
                autoplayTimer.dispose();
            }
            autoplayTimer = Observable.timer(3, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> this.onTouchTimer(aLong));
        }

        /**
         * Defines window.sendMessageToHost so it forwards to the "Android" interface.
         * configureWebView registers that interface under the same hostMessaging or device-bridge
         * condition, so the JS function never points at a missing object in those cases. The
         * page's onHostReady hook is called only for hostMessaging slides.
         */
        private void injectHostBridge() {
            if (webView == null) return;
            if (slideData.hostMessaging || slideData.usesDeviceBridge()) {
                runScript(
                        "javascript:(function() {"
                                + "window.sendMessageToHost = function (msg) {\nAndroid.receiveMessage(msg);\n};"
                                + (slideData.hostMessaging ? "window.onHostReady && window.onHostReady();" : "")
                                + "})()");
            }
        }

        /**
         * Redirects window.print to JsBridge.print. It is only called in kiosk mode, where
         * configureWebView also registers the interface.
         */
        private void injectPrintOverride() {
            if (webView == null) return;
            runScript("javascript:(function() {" +
                    "window.print = function() { Android.print(); };" +
                    "})()");
        }

        private void injectViewportScript() {
            runScript(buildViewportScript());
        }

        /**
         * A maxScriptRuns of 0 means unlimited. renderCount is reset only by loadDashboard, so the
         * limit counts page finishes per load. For example, with a limit of 2, the third page
         * finish after one load skips the script.
         */
        private void runUserScript() {
            if (webView == null) return;
            String script = slideData.script;
            if (TextUtils.isEmpty(script)) return;
            int maxRenders = slideData.maxScriptRuns;
            if (maxRenders != 0 && renderCount >= maxRenders) return;
            Assets assets = slideData.assets;
            // Every occurrence of the assets.recordTwoFA token in the script text is replaced by
            // the current code before the script runs.
            if (!TextUtils.isEmpty(assets.recordTwoFA) && !TextUtils.isEmpty(slideData.twoFactorSecret)) {
                String otp = buildTwoFACode();
                if (!TextUtils.isEmpty(otp)) script = script.replace(assets.recordTwoFA, otp);
            }
            runScript(script);
            renderCount++;
            if (appSettings.isDebugMode()) {
                Toasts.show(getContext(), "Run scripting");
            }
        }

        /**
         * The WebView is restarted before handleRenderCrash runs. Crashes after the view is
         * released are ignored.
         */
        @Override
        public void onCrashed() {
            if (webView == null) return;
            Logger.log(tag + "::onCrashed");
            restartWebView(true);
            handleRenderCrash();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Only a DisplayFragment parent is told about history changes; any other parent is
            // ignored.
            Fragment parent = getParentFragment();
            if (parent instanceof DisplayFragment) {
                ((DisplayFragment) parent).onHistoryUpdated();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on every page finish, including in-page navigations. Each run re-arms all
            // timers and restarts the shot monitor, which clears settled and shotPending for a
            // fresh cycle.
            if (webView == null) return;
            if (slideData.fitViewport) {
                injectViewportScript();
                scheduleSettleCheck();
            }
            injectHostBridge();
            scheduleScript();
            scheduleAutoplay();
            if (kioskMode) {
                injectPrintOverride();
            }
            // The slide is only activated here if it is already on glass. onResume handles a slide that
            // arrives later.
            if (lifecycleRequired && onGlass) {
                sendHostCommand("activate");
            }
            // Started last, after the page scripts and timers have been set up for this load.
            startShotMonitor();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only forwarded while a WebView is still attached to the fragment.
            if (webView != null) {
                DashboardSlide.this.onPageLoadStarted();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The error callbacks add nothing here; they defer entirely to the base client.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    protected class JsBridge {
        /**
         * loadMedias replaces kioskSession only when the helper returns a non-null session;
         * otherwise the previous session is kept. playMedia uses whichever session is current, and
         * unknown commands are ignored.
         */
        private void dispatchPayload(JSONObject root, String command) {
            JSONObject payload = root.optJSONObject("payload");
            if (payload == null || dashboardHelper == null) return;
            if ("loadMedias".equals(command)) {
                KioskSession session = dashboardHelper.loadMedias(slideData.id, payload);
                if (session != null) kioskSession = session;
            } else if ("playMedia".equals(command)) {
                dashboardHelper.playMedia(kioskSession, payload);
            }
        }

        /**
         * Acts only when the payload has a "value" key. optBoolean treats a value it cannot read
         * as a boolean as false, which unmutes.
         */
        private void applyMutedFlag(JSONObject root) {
            JSONObject payload = root.optJSONObject("payload");
            if (payload == null || !payload.has("value")) return;
            boolean muted = payload.optBoolean("value", false);
            setMuted(muted);
        }

        /**
         * Expects {"event": ..., "data": {...}} and drops the message when data is missing. Sensor
         * and COM events forward the whole data object to the helper, and player events dispatch
         * on data.command. Malformed JSON is printed and dropped.
         */
        private void handleMessage(String jsonString) {
            if (webView == null) return;
            try {
                JSONObject json = new JSONObject(jsonString);
                String event = json.optString("event");
                JSONObject data = json.optJSONObject("data");
                if (data == null) return;
                if ("sendDataToSensor".equals(event) || "sendDataToCom".equals(event)) {
                    if (dashboardHelper != null) dashboardHelper.sendData(event, data);
                } else if ("sendDataToPlayer".equals(event)) {
                    String command = data.optString("command");
                    // ASK_TOUCH taps the centre of the WebView, just as the auto-tap timer does.
                    if ("ASK_TOUCH".equals(command)) {
                        simulateTap(webView);
                    } else if ("skipMedia".equals(command)) {
                        applyMutedFlag(data);
                    } else {
                        dispatchPayload(data, command);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Entry point for the window.print override injected in kiosk mode.
         */
        @JavascriptInterface
        public void print() {
            MainThread.run(this::printWebView);
        }

        private void printWebView() {
            // The activity or view may be gone by the time the main-thread task runs, hence the
            // checks.
            if (mainActivity != null && webView != null) {
                mainActivity.printWebView(webView);
            }
        }

        /**
         * Entry point for window.sendMessageToHost. Parsing happens on the main thread, after the
         * hop.
         */
        @JavascriptInterface
        public void receiveMessage(String jsonString) {
            MainThread.run(() -> this.forwardMessage(jsonString));
        }

        private void forwardMessage(String jsonString) {
            handleMessage(jsonString);
        }
    }

    /**
     * Handles fullscreen (custom view) requests and permission requests coming from the page.
     */
    private class ChromeClient extends BaseWebChromeClient {
        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // When the view or activity is gone, the request is returned without being handed on.
            if (webView == null || mainActivity == null) return;
            handlePermissionRequest(mainActivity, request);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one custom view is shown at a time; a second request is told at once that its
            // view is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            Activity activity = getActivity();
            if (activity != null && slideView != null) {
                customView = view;
                customViewCallback = callback;
                // The custom view is wrapped in a black, full-size frame placed on top of
                // slideView; hideCustomView removes both.
                customViewContainer = new FrameLayout(activity);
                customViewContainer.setBackgroundColor(Color.BLACK);
                customViewContainer.addView(view,
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                slideView.addView(customViewContainer,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                callback.onCustomViewHidden();
            }
        }
    }

    private LoadMonitor shotMonitor;
    /**
     * Set in onResume and cleared in onPause. Capture and placeholder paths require it.
     */
    private boolean onGlass;
    /**
     * Number of user-script runs since the last loadDashboard, compared against maxScriptRuns.
     */
    private int renderCount;
    private boolean hidden;
    /**
     * The last value passed to loadDashboard. buildDashboardUrl reads it to derive
     * lifecycleRequired.
     */
    private boolean forceReload;
    private boolean lifecycleRequired;
    /**
     * True once the monitor reports a load, an error or the cap for the current page.
     * stopShotMonitor clears it.
     */
    private boolean settled;
    /**
     * True when the last load was detected through the page contract. onResume then captures a
     * fresh shot instead of showing the placeholder.
     */
    private boolean contractLoaded;
    /**
     * True from scheduleCapture until the capture or save ends. While true, requestRender ignores
     * new requests.
     */
    private boolean capturing;
    /**
     * Background save of the captured frame, disposed by cancelSaveTimer.
     */
    private Disposable captureTimer;
    /**
     * 250 ms delay before the frame is taken.
     */
    private Disposable settleTimer;
    /**
     * Background load of the stored placeholder shot. tryCapture skips starting another while it
     * is live.
     */
    private Disposable shotTimer;
    /**
     * 3000 ms fallback used when the pager never reports ready.
     */
    private Disposable idleTimer;
    /**
     * Reason for a capture waiting on onReadyToShow or on the idle fallback; null when nothing is
     * waiting.
     */
    private String pendingRender;
    private View.OnLayoutChangeListener layoutListener;
    private Disposable autoplayTimer;
    private Disposable viewportTimer;
    private Disposable scriptTimer;
    private Disposable twoFa2FATimer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    private ShotPlaceholder placeholder;
    /**
     * Capture time of the stored shot now shown as the placeholder; 0 when none is shown.
     */
    private long placeholderTime;
    private boolean kioskMode;
    private HostBridge dashboardHelper;
    private KioskSession kioskSession;
    /**
     * Set once a frame is handed to the save step. After that, only a "re-render" request can
     * capture again, until stopShotMonitor clears it.
     */
    private boolean shotPending;

    private String buildViewportScript() {
        // The meta tag is updated if present and created otherwise. When useInitialScale is set,
        // the scale is computed in the page as window.outerWidth / width: for example 1920 / 960
        // gives an initial-scale of 2. Otherwise the content is just 'width=960'.
        float width = this.computeViewportWidth();
        return "javascript:(function() {"
                + "var meta = document.querySelector('meta[name=viewport]');"
                + "var scale = window.outerWidth / " + width + ";"
                + "var content = 'width=" + width + (this.slideData.useInitialScale() ? ", initial-scale=' + scale" : "'")
                + ";"
                + "if (meta) {"
                + "  meta.setAttribute('content', content);"
                + "} else {"
                + "  meta = document.createElement('meta');"
                + "  meta.name = 'viewport';"
                + "  meta.content = content;"
                + "  document.head.appendChild(meta);"
                + "}"
                + "})()";
    }

    // The slide width is a percentage of the screen width; out-of-range values fall back to full width
    private float computeViewportWidth() {
        // Worked example: size.width 50 in landscape gives 50 × 1920 / 100 = 960. A value of 0, or
        // 100 and above, gives the full 1920, or 1080 in portrait.
        float screenWidth = this.isPortrait() ? 1080.0f : 1920.0f;
        float templateScale = (float) this.slideData.size.width * screenWidth / 100.0f;
        if (templateScale > 0.0f && templateScale < screenWidth) {
            return templateScale;
        }
        return screenWidth;
    }

    private String buildDashboardUrl() {
        // Precedence: a signed URL replaces the player URL, and either replaces slideData.url when
        // non-empty. Later parameters are appended with "&" only, never "?".
        String url = this.slideData.url;
        String newUrl = null;
        if (this.slideData.usesPlayer() && !TextUtils.isEmpty(this.slideData.playerUrl)) {
            newUrl = this.slideData.playerUrl + "&muted=" + (this.isMuted() ? "1" : "0");
        }
        if (this.slideData.signed) {
            String secret = this.slideData.token;
            // The secret is the part of the token after the first "---", so "abc---xyz" signs with
            // "xyz". A token with no "---" is used whole.
            int hyphenIndex = secret.indexOf("---");
            if (hyphenIndex > -1) {
                secret = secret.substring(hyphenIndex + 3);
            }
            newUrl = SignatureUtil.sign(url, secret);
        }
        if (newUrl != null && !newUrl.isEmpty()) {
            url = newUrl;
        }
        if (url != null && this.canResumeOnNextPlay()) {
            url = url + "&resumeOnNextPlay=true";
        }
        if (this.slideData.isScalable() && !TextUtils.isEmpty(this.slideData.scale)) {
            url = url + "&scale=" + this.slideData.scale;
        }
        // Side effect: onPageFinished, onResume and onPause read lifecycleRequired to decide whether to send
        // activate and deactivate.
        this.lifecycleRequired = this.slideData.lifecycleAware && this.forceReload;
        if (url != null && this.lifecycleRequired) {
            url = url + "&lifecycleRequired=1";
        }
        return url;
    }

    private void scheduleIdleCapture() {
        // Replaces any earlier fallback, so only one idle timeout is pending at a time. Errors
        // from the timer are only logged.
        if (this.idleTimer != null) {
            this.idleTimer.dispose();
        }
        this.idleTimer = Single.timer(3000L, TimeUnit.MILLISECONDS)
                .observeOn(this.schedulers.mainThread())
                .subscribe(aLong -> this.onIdleTimeout(aLong), DashboardSlide::logSettleFailure);
    }

    private void onIdleTimeout(Long aLong) {
        // If onReadyToShow has already taken pendingRender, the reason is null and nothing
        // happens. This is how the two paths avoid capturing twice.
        String reason = this.pendingRender;
        if (reason == null) return;
        Logger.log("Dashboard pager never went idle in 3000ms — capturing anyway "
                + this.slideData.label());
        this.pendingRender = null;
        this.scheduleCapture(reason);
    }

    private static void logSettleFailure(Throwable throwable) {
        Logger.log("Dashboard settle timer failed " + throwable);
    }

    private void attachLayoutListener() {
        // Idempotent: a listener that is already attached, or a missing view, leaves things as
        // they are.
        if (this.layoutListener != null || this.slideView == null) return;
        this.layoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        this.slideView.addOnLayoutChangeListener(this.layoutListener);
    }

    private void detachLayoutListener() {
        if (this.layoutListener != null && this.slideView != null) {
            this.slideView.removeOnLayoutChangeListener(this.layoutListener);
        }
        this.layoutListener = null;
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Zero-size layouts keep the listener attached. The first layout with a real size detaches
        // it, then retries the placeholder if the slide is still on glass and unsettled.
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        this.detachLayoutListener();
        if (!this.isActiveFragment() || !this.onGlass || this.settled) return;
        this.tryCapture();
    }

    // Captures are deferred until the pager is idle, unless it already is
    private void requestRender(String reason) {
        // Requests made while the slide is off glass or without a view are dropped, not queued.
        if (!this.isActiveFragment() || !this.onGlass || this.webView == null) return;
        boolean contract = "re-render".equals(reason);
        if (this.capturing) return;
        // Once a shot has been saved this cycle, "render" and "warm-render" are ignored; only the
        // monitor's "re-render" edge captures again.
        if (this.shotPending && !contract) return;
        // hidden is set by onReadyToShow and reset by onResume. While it is false, the capture waits for
        // the pager to go idle, with a 3000 ms fallback in scheduleIdleCapture.
        if (this.hidden) {
            this.scheduleCapture(reason);
        } else {
            this.pendingRender = reason;
            this.scheduleIdleCapture();
        }
    }

    private void scheduleCapture(String reason) {
        // The placeholder is dismissed before the delay so it is not part of the captured frame.
        // capturing is set at once to block overlapping requests.
        if (this.settleTimer != null) {
            this.settleTimer.dispose();
        }
        if (this.placeholder != null) {
            this.placeholder.dismiss();
        }
        this.capturing = true;
        this.settleTimer = Single.timer(250L, TimeUnit.MILLISECONDS)
                .observeOn(this.schedulers.mainThread())
                .subscribe(aLong -> this.onCaptureTick(reason, aLong), this::onCaptureFailed);
    }

    private void onCaptureTick(String reason, Long aLong) {
        this.captureScreenshot(reason);
    }

    private void captureScreenshot(String reason) {
        // State is checked again because 250 ms have passed. Every early exit clears capturing, so
        // later requests are not blocked.
        if (!this.isActiveFragment() || !this.onGlass || this.webView == null) {
            this.capturing = false;
            return;
        }
        Activity activity = this.getActivity();
        ShotStore shots = ShotStore.get(this.getContext());
        if (activity == null || shots == null) {
            this.capturing = false;
            return;
        }
        String slideId = this.slideData.label();
        // Zone size and rotation are read on the main thread and passed along, because the save
        // step runs on the io scheduler.
        int zoneWidth = this.slideView == null ? 0 : this.slideView.getWidth();
        int zoneHeight = this.slideView == null ? 0 : this.slideView.getHeight();
        int angle = ShotCapture.rotation(this.webView);
        ShotCapture.capture(activity.getWindow(), ShotCapture.locate(this.webView, activity.getWindow().getDecorView()), bitmap -> this.onCaptureResult(reason, shots, slideId, zoneWidth, zoneHeight, angle, bitmap));
    }

    private void onCaptureFailed(Throwable throwable) {
        this.capturing = false;
    }

    private void onCaptureResult(String reason, ShotStore shots, String slideId, int zoneWidth, int zoneHeight, int angle, Bitmap frame) {
        // A null frame ends the attempt without setting shotPending, so a later request can still
        // capture.
        if (frame == null) {
            this.capturing = false;
            Logger.log("Dashboard capture returned no frame (" + reason + ")");
            return;
        }
        // shotPending is set before the save finishes, while capturing stays true until
        // onShotSaved or onSaveFailed clears it.
        this.shotPending = true;
        if (this.captureTimer != null) {
            this.captureTimer.dispose();
        }
        this.captureTimer = Single.fromCallable(() -> DashboardSlide.processShot(shots, slideId, zoneWidth, zoneHeight, angle, frame)).subscribeOn(this.schedulers.io()).observeOn(this.schedulers.mainThread()).subscribe(stored -> this.onShotSaved(reason, slideId, stored), this::onSaveFailed);
    }

    private static String processShot(ShotStore shots, String slideId, int zoneWidth, int zoneHeight, int angle, Bitmap frame) {
        // Thin wrapper used as the background callable for the save step.
        return DashboardSlide.captureAndStoreShot(shots, slideId, zoneWidth, zoneHeight, angle, frame);
    }

    private void onSaveFailed(Throwable throwable) {
        this.capturing = false;
        Logger.log("Dashboard shot save failed " + throwable);
    }

    private void onShotSaved(String reason, String slideId, String stored) {
        // The stored string is the status text from captureAndStoreShot, so failures inside it
        // also arrive here and are only logged.
        this.capturing = false;
        Logger.log("Dashboard shot " + stored + " (" + reason + ") " + slideId);
    }

    // Shows the last stored shot of this dashboard as a placeholder while the page loads
    private void tryCapture() {
        // Order: reuse an image already loaded into the placeholder; skip if a load is in flight;
        // wait for layout if the view has no size yet. Otherwise, load the best stored shot on the
        // io scheduler.
        if (!this.isActiveFragment() || this.slideView == null || this.getContext() == null) {
            return;
        }
        if (this.placeholder != null && this.placeholder.hasImage()) {
            this.placeholder.attachTo(this.slideView);
            this.placeholder.redisplay();
            return;
        }
        // A live shotTimer means a stored-shot load is already running.
        if (this.shotTimer != null && !this.shotTimer.isDisposed()) return;
        ShotStore shots = ShotStore.get(this.getContext());
        if (shots == null) return;
        String slideId = this.slideData.label();
        int width = this.slideView.getWidth();
        int height = this.slideView.getHeight();
        if (width <= 0 || height <= 0) {
            // Defers until onLayoutChanged reports a real size, which calls tryCapture again.
            this.attachLayoutListener();
            return;
        }
        // Connectivity is read on the main thread before the background job and only changes the
        // caption prefix.
        boolean offline = !Connectivity.isOnline();
        this.shotTimer = Single.fromCallable(() -> buildShot(shots, slideId, width, height, offline)).subscribeOn(this.schedulers.io()).observeOn(this.schedulers.mainThread()).subscribe(result -> this.showShot(width, height, slideId, result), DashboardSlide::logShowFailure);
    }

    private void showShot(int zoneWidth, int zoneHeight, String slideId, Object[] result) {
        // The result array comes from buildShot: {bitmap, caption, capture time}.
        Bitmap bitmap = (Bitmap) result[0];
        if (bitmap == null) {
            Logger.log("Dashboard no shot fits zone=" + zoneWidth + "x" + zoneHeight + " " + slideId);
            return;
        }
        // The slide may have left glass or settled during the background load. In that case the
        // bitmap is recycled here, because nothing else holds it.
        if (!this.onGlass || this.settled || this.slideView == null || this.getContext() == null) {
            bitmap.recycle();
            return;
        }
        if (this.placeholder == null) {
            this.placeholder = new ShotPlaceholder(this.getContext());
        }
        this.placeholder.attachTo(this.slideView);
        // placeholderTime is recorded only when display accepts the bitmap, so updateLastRefreshed
        // has nothing to age otherwise.
        if (this.placeholder.display(bitmap, (String) result[1])) {
            this.placeholderTime = (Long) result[2];
            Logger.log("Dashboard shot shown as placeholder " + slideId);
        }
    }

    private static void logShowFailure(Throwable throwable) {
        Logger.log("Dashboard shot show failed " + throwable);
    }

    private void updateLastRefreshed() {
        // Called on a page error. It needs a shown placeholder with a known capture time, and
        // leaves the caption unchanged when formatStaleAge returns null.
        if (this.placeholder == null || this.placeholderTime <= 0) return;
        String age = ShotStore.formatStaleAge(this.placeholderTime, System.currentTimeMillis());
        if (age == null) return;
        this.placeholder.setCaption("not updating · last refreshed " + age);
    }

    private void resetPlaceholder() {
        // The in-flight load is disposed before release, so showShot cannot recreate a placeholder
        // afterwards.
        if (this.shotTimer != null) {
            this.shotTimer.dispose();
            this.shotTimer = null;
        }
        this.placeholderTime = 0;
        if (this.placeholder != null) {
            this.placeholder.release();
            this.placeholder = null;
        }
    }

    // Returns {bitmap, caption, capture time}
    private static Object[] buildShot(ShotStore shots, String slideId, int zoneWidth, int zoneHeight, boolean offline) {
        // Looks up the shot stored for this slide and zone size. With no entry, the result is a
        // null bitmap and a time of 0; decode can also yield a null bitmap, which showShot logs as
        // no fitting shot. The caption is null when formatAge returns null, and gains the "offline
        // · " prefix when offline.
        ShotStore.Shot entry = shots.find(slideId, zoneWidth, zoneHeight);
        if (entry == null) return new Object[]{null, null, 0L};
        Bitmap bitmap = ShotCapture.decode(entry.image, zoneWidth, zoneHeight);
        String age = ShotStore.formatAge(entry.capturedAt, System.currentTimeMillis());
        return new Object[]{bitmap, age == null ? null : (offline ? "offline · last refreshed " : "last refreshed ") + age, entry.capturedAt};
    }

    private void startShotMonitor() {
        // Stopping first resets all per-page capture flags, so each page finish starts a clean
        // cycle.
        this.stopShotMonitor();
        if (this.webView == null || !this.isActiveFragment()) return;
        // The parent is told a dashboard started, keyed by the slide token.
        this.notifyDisplayEvent(this.slideData.token);
        this.shotMonitor = new LoadMonitor(this.webView, this.schedulers, new LoadMonitor.Callback() {

            @Override
            public void onReRender(long renderCount) {
                Logger.log("Dashboard re-render edge, renderCount=" + renderCount);
                // Each re-render edge from the monitor is the one reason allowed through
                // shotPending.
                DashboardSlide.this.requestRender("re-render");
            }

            @Override
            public void onError(String errorType, long elapsedMs) {
                // An error or the cap counts as settled too, so no placeholder appears after it;
                // the placeholder already shown stays up.
                DashboardSlide.this.settled = true;
                Logger.log("Dashboard error '" + errorType + "' after " + elapsedMs + "ms " + DashboardSlide.this.slideData.label());
                DashboardSlide.this.updateLastRefreshed();
            }

            @Override
            public void onLoaded(long loadMs, boolean viaContract) {
                Logger.log("Dashboard loaded in " + loadMs + "ms via " + (viaContract ? "contract" : "visual stability") + " " + DashboardSlide.this.slideData.label());
                // settled set by load, error or cap blocks any later placeholder in tryCapture,
                // showShot, onResume, captureIfVisible and onLayoutChanged.
                DashboardSlide.this.settled = true;
                DashboardSlide.this.contractLoaded = viaContract;
                DashboardSlide.this.notifyDisplayLoaded(loadMs);
                // Only contract loads store a new shot. A visual-stability load just removes the
                // placeholder.
                if (viaContract) {
                    DashboardSlide.this.requestRender("render");
                } else if (DashboardSlide.this.placeholder != null) {
                    DashboardSlide.this.placeholder.dismiss();
                }
            }

            @Override
            public void onCapReached(long maxWaitMs) {
                DashboardSlide.this.settled = true;
                Logger.log("Dashboard cap reached at " + maxWaitMs + "ms " + DashboardSlide.this.slideData.label());
            }
        });
        Activity activity = this.getActivity();
        // The window is null when the fragment has no activity; the monitor receives it as is.
        this.shotMonitor.start(activity == null ? null : activity.getWindow(), this.webView);
    }

    /**
     * Resets the per-page capture state. captureTimer is left alone here; cancelSaveTimer disposes
     * it on release.
     */
    private void stopShotMonitor() {
        if (this.shotMonitor != null) {
            this.shotMonitor.stop();
            this.shotMonitor = null;
        }
        if (this.settleTimer != null) {
            this.settleTimer.dispose();
            this.settleTimer = null;
        }
        if (this.idleTimer != null) {
            this.idleTimer.dispose();
            this.idleTimer = null;
        }
        this.pendingRender = null;
        this.settled = false;
        this.contractLoaded = false;
        this.shotPending = false;
        this.capturing = false;
    }

    private static String captureAndStoreShot(ShotStore shots, String slideId, int zoneWidth, int zoneHeight, int angle, Bitmap frame) {
        // Runs on the io scheduler and reports each outcome as a status string for the log instead
        // of throwing.
        Bitmap orientated = ShotCapture.unrotate(frame, angle);
        if (orientated == null) {
            return "unrotate failed";
        }
        try {
            int[] lumas = ShotCapture.lumaGrid(orientated);
            int side = ShotCapture.gridSize();
            // Frames that ImageHash judges degenerate are not stored. The log shows their
            // variance, or -1 when the grid is null.
            if (lumas == null || ImageHash.isDegenerate(lumas, side, side)) {
                return "degenerate, not stored var=" + (lumas == null ? -1L : (long) ImageHash.variance(lumas, side, side));
            }
            long hash = ImageHash.dHash(lumas, side, side);
            byte[] bytes = ShotCapture.encode(orientated);
            if (bytes == null) {
                return "encode failed";
            }
            // save reports whether the bytes were written; otherwise the status reads "unchanged".
            boolean written = shots.save(slideId, zoneWidth, zoneHeight, bytes, hash, System.currentTimeMillis());
            return (written ? "WRITTEN " : "unchanged ") + bytes.length + "B dHash=" + hash + " zone=" + zoneWidth + "x" + zoneHeight + " angle=" + angle + " frame=" + orientated.getWidth() + "x" + orientated.getHeight();
        } finally {
            // The finally block recycles the oriented bitmap on every path after unrotate
            // succeeds.
            if (!orientated.isRecycled()) {
                orientated.recycle();
            }
        }
    }

    private void cancelSaveTimer() {
        if (this.captureTimer != null) {
            this.captureTimer.dispose();
            this.captureTimer = null;
        }
    }

    private void hideCustomView() {
        // With no custom view shown this is a no-op. Exceptions from the page's callback are
        // swallowed, so teardown always completes.
        if (this.customView == null) return;
        if (this.customViewContainer != null) {
            this.customViewContainer.removeView(this.customView);
            if (this.slideView != null) {
                this.slideView.removeView(this.customViewContainer);
            }
            this.customViewContainer = null;
        }
        this.customView = null;
        if (this.customViewCallback != null) {
            try {
                this.customViewCallback.onCustomViewHidden();
            } catch (Exception ignored) {
            }
            this.customViewCallback = null;
        }
    }

    @Override
    protected void configureWebView(WEBVIEW webView) {
        super.configureWebView(webView);
        // An empty autoTouch defers to the app setting. Otherwise the gesture requirement is true
        // exactly when autoTouch is "1" in any case.
        boolean requiresUserGesture = TextUtils.isEmpty(this.slideData.autoTouch) ?
                this.appSettings.requiresUserGesture() : this.slideData.autoTouch.equalsIgnoreCase("1");
        // Preset and custom setups are exclusive, and the preset wins when both flags are set.
        if (this.slideData.usePreset) {
            WebViewSetup.applyPreset(webView);
        } else if (this.slideData.useCustom) {
            WebViewSetup.applyCustom(webView, true);
        }
        webView.setWebViewClient(new PageClient());
        WebSettings settings = webView.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(requiresUserGesture);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (this.slideData.fitViewport) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // The "Android" interface is registered under the same conditions that injectHostBridge
        // and injectPrintOverride rely on.
        if (this.slideData.hostMessaging || this.slideData.usesDeviceBridge() || this.kioskMode) {
            webView.addJavascriptInterface(new JsBridge(), "Android");
            // The fragment listens to the helper only for hostMessaging slides, and only if the
            // helper was set in onAttach.
            if (this.slideData.hostMessaging && this.dashboardHelper != null) {
                this.dashboardHelper.addListener(this);
            }
        }
        webView.setWebChromeClient(new ChromeClient());
    }

    @Override
    protected void resumeWebView() {
        if (this.webView == null) return;
        this.webView.onResume();
    }

    @Override
    protected void reloadPage() {
        if (this.webView == null) return;
        this.webView.reload();
    }

    @Override
    protected void loadDashboard(boolean forceReload) {
        if (this.webView == null) return;
        this.renderCount = 0;
        this.forceReload = forceReload;
        this.webView.loadUrl(this.buildDashboardUrl());
    }

    @Override
    protected boolean canResumeOnNextPlay() {
        // Both the slide's asset flag and the base class must allow resuming.
        return this.slideData.assets.canResumeOnNextPlay && super.canResumeOnNextPlay();
    }

    private void sendHostCommand(String command) {
        // A no-op for slides that are not lifecycle-aware. The JSON sits inside a single-quoted
        // literal, and the commands sent here contain no quotes.
        if (this.webView == null || !this.slideData.lifecycleAware) return;
        String json = "{\"command\":\"" + command + "\"}";
        this.runScript("javascript:(function() {"
                + "window.onHostMessage && window.onHostMessage('" + json + "');"
                + "})()");
    }

    // Dispatches a down/up pair at the centre of the view
    private void simulateTap(View view) {
        view.requestFocus();
        // The up event is timestamped 100 ms after the down event, but both are dispatched at
        // once. A 1920×1080 view is tapped at (960, 540).
        long downTime = SystemClock.uptimeMillis();
        long upTime = SystemClock.uptimeMillis() + 100;
        float x = (float) view.getWidth() / 2.0f;
        float y = (float) view.getHeight() / 2.0f;
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    private void runScript(String script) {
        // Scripts are evaluated with no result callback, so return values are discarded.
        this.webView.evaluateJavascript(script, null);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJsString(String value) {
        // Backslashes are escaped first, so those added for quotes are not doubled again: it's
        // becomes it\'s.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kiosk mode is read once at creation. configureWebView and onPageFinished then use the
        // stored flag.
        this.kioskMode = App.getInstance().settings.isKioskMode();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The helper comes from the main activity at attach and is cleared in onDetach, so every use
        // checks for null.
        this.dashboardHelper = this.mainActivity.hostBridge;
    }

    @Override
    public void onResume() {
        super.onResume();
        // hidden is cleared on every resume, so later captures wait for the pager to go idle
        // again.
        this.onGlass = true;
        this.hidden = false;
        if (this.isActiveFragment()) {
            Logger.log("Dashboard slide ON GLASS " + this.slideData.label() + " angle=" + ShotCapture.rotation(this.webView) + " zone=" + (this.slideView == null ? 0 : this.slideView.getWidth()) + "x" + (this.slideView == null ? 0 : this.slideView.getHeight()));
            // A contract-loaded page gets a fresh capture. An unsettled page shows the stored
            // placeholder instead.
            if (this.contractLoaded) {
                this.requestRender("warm-render");
            } else if (!this.settled) {
                this.tryCapture();
            }
        }
        // Covers a slide whose page finished while it was off glass; onPageFinished covers the
        // reverse order.
        if (this.lifecycleRequired) {
            this.sendHostCommand("activate");
        }
    }

    @Override
    public void onPause() {
        // deactivate is sent while the page is still considered on glass, before onGlass is
        // cleared.
        if (this.lifecycleRequired) {
            this.sendHostCommand("deactivate");
        }
        this.onGlass = false;
        // The placeholder is kept across a pause while a WebView exists, so it can be shown again
        // on resume.
        if (this.webView == null) {
            this.resetPlaceholder();
        }
        super.onPause();
    }

    // Runs a capture that was waiting for the pager to go idle
    @Override
    public void onReadyToShow() {
        // hidden stays true until the next onResume, so later requests capture at once instead of
        // waiting for idle.
        this.hidden = true;
        // Disposing the idle fallback here means only this path runs the waiting capture.
        String reason = this.pendingRender;
        if (reason == null) return;
        this.pendingRender = null;
        if (this.idleTimer != null) {
            this.idleTimer.dispose();
            this.idleTimer = null;
        }
        this.scheduleCapture(reason);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later uses of dashboardHelper, including those in releaseResources, see null after this.
        this.dashboardHelper = null;
    }

    @Override
    protected void releaseResources() {
        // Release order: the custom view and capture machinery go first, then the helper listener
        // and the kiosk session. When the helper is already null, the session is dropped without
        // endSession.
        this.hideCustomView();
        this.stopShotMonitor();
        this.detachLayoutListener();
        this.cancelSaveTimer();
        this.resetPlaceholder();
        if (this.dashboardHelper != null) {
            this.dashboardHelper.removeListener(this);
        }
        if (this.kioskSession != null) {
            if (this.dashboardHelper != null) {
                this.dashboardHelper.endSession(this.kioskSession);
            }
            this.kioskSession = null;
        }
        if (this.autoplayTimer != null) {
            this.autoplayTimer.dispose();
            this.autoplayTimer = null;
        }
        if (this.viewportTimer != null) {
            this.viewportTimer.dispose();
            this.viewportTimer = null;
        }
        if (this.scriptTimer != null) {
            this.scriptTimer.dispose();
            this.scriptTimer = null;
        }
        if (this.twoFa2FATimer != null) {
            this.twoFa2FATimer.dispose();
            this.twoFa2FATimer = null;
        }
    }

    @Override
    protected void captureIfVisible() {
        // Shows the placeholder only while it can still matter: active, on glass and not yet
        // settled.
        if (!this.isActiveFragment() || !this.onGlass || this.settled) return;
        this.tryCapture();
    }

    /**
     * Callers pass the slide token as the instance id.
     */
    private void notifyDisplayEvent(String webviewInstanceId) {
        Fragment parent = this.getParentFragment();
        if (parent instanceof DisplayFragment) {
            ((DisplayFragment) parent).onDashboardStarted(webviewInstanceId);
        }
    }

    private void notifyDisplayLoaded(long loadTimeMs) {
        Fragment parent = this.getParentFragment();
        if (parent instanceof DisplayFragment) {
            ((DisplayFragment) parent).onDashboardLoaded(this.slideData.token, loadTimeMs);
        }
    }

    @Override
    public void postMessageToPage(String data) {
        // Only hostMessaging slides receive host messages. A null message becomes the JavaScript
        // string 'null' through Java string concatenation.
        if (this.webView == null || !this.slideData.hostMessaging) return;
        this.runScript("javascript:(function() {"
                + "window.onHostMessage && window.onHostMessage('" + escapeForJsString(data) + "');"
                + "})()");
    }

    @Override
    public boolean onPlaybackError(boolean canContinueToPlay, boolean showSlidePlaybackError) {
        // The dashboard is reloaded only when the error is shown and playback can continue. The
        // reload is forced, which enables lifecycle commands for lifecycle-aware slides. The
        // method returns false in every case.
        if (showSlidePlaybackError && canContinueToPlay && this.webView != null) {
            this.webView.clearHistory();
            this.loadDashboard(true);
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, leaving back handling to the caller.
        return false;
    }

    public WebView getWebView() {
        // Null once the WebView has been released.
        return this.webView;
    }
}
