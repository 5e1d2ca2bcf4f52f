/*
 * Plays a video inside a WebView page and drives the page's global player object through injected
 * JavaScript. loadDashboard builds the page URL from slide data and app settings. When that URL
 * does not autoplay, playback is started by the web client's onPageFinished or by resumeWebView.
 * Play, pause and mute commands go through callPlayerAction. Played time is kept as a running span
 * in playStartMillis plus banked time in accumulatedPlayMillis; getPlaybackPosition adds the two,
 * and setPaused and releaseResources bank the span.
 */
package dashboard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melrizo.player.R;
import com.melrizo.player.util.Logger;
import com.melrizo.player.util.WebViewUtils;
import com.melrizo.player.view.base.BaseWebViewClient;
import com.melrizo.player.view.slide.data.YoutubeWebSlideData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class YoutubeWebFragment extends WebSlideFragment<YoutubeWebSlideData, WebView> implements DuckListener {
    /**
     * Set once the current page has finished loading, so resumeWebView then allows 10 poll retries
     * instead of 0.
     */
    private boolean forcePlay;
    /**
     * True when the loaded URL starts playback by itself, in which case no play command is sent.
     */
    private boolean autoPlayEnabled;

    /**
     * Wall-clock start of the running play span, or 0 while nothing is playing.
     */
    private long playStartMillis;
    /**
     * Milliseconds banked from finished play spans, seeded from the start time in buildUrl.
     */
    private long accumulatedPlayMillis;

    private Disposable focusDisposable;

    public static YoutubeWebFragment newInstance(YoutubeWebSlideData data, int slideIndex, int slideCount) {
        YoutubeWebFragment fragment = new YoutubeWebFragment();
        Bundle bundle = SlideFragment.createArguments(data, slideIndex, slideCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String buildUrl(boolean loadAtBookmark) {
        long startTime;
        if (loadAtBookmark) startTime = slideData.getBookmarkStartTime();
        else startTime = slideData.getStartTime();

        String url;
        if (TextUtils.isEmpty(slideData.embedUrl) || !appSettings.isEmbedPlayerEnabled()) {
            autoPlayEnabled = true;
            // The id is the second piece of videoUrl split at '=', or the first piece when there
            // is only one. So watch?v=abc gives abc, a=b=c gives b, and abc= gives abc because the
            // trailing empty piece is dropped.
            String[] splitCode = slideData.videoUrl.split("=");
            url = "http://yt.player.example/?" + (splitCode.length > 1 ? splitCode[1] : (splitCode.length > 0 ? splitCode[0] : slideData.videoUrl));
        } else {
            // The embed URL autoplays only on a fresh load of the active slide. Bookmark loads and
            // inactive slides get autoplay=0 and wait for a play command.
            autoPlayEnabled = !loadAtBookmark && this.isActive();
            url = slideData.embedUrl
                    + (this.isMuted() ? "&mute=1" : "")
                    + (autoPlayEnabled ? "" : "&autoplay=0");
        }

        if (this.isResumeEnabled()) {
            url += "&resumeOnNextPlay=true";
        }
        // startTime is in seconds. A value of 90 adds start=90 and seeds accumulatedPlayMillis
        // with 90 000, so the reported position starts from there.
        if (startTime > 0) {
            url += "&start=" + startTime;
            accumulatedPlayMillis = startTime * 1000L;
        }

        return url;
    }

    private void playVideo(int retryMax) {
        callPlayerAction("playVideo", retryMax);
    }

    private void pauseVideo() {
        callPlayerAction("pauseVideo", 5);
    }

    // Calls the action on the page's player, polling every 500 ms while the player is not there yet
    private void callPlayerAction(String action, int retryMax) {
        if (webView != null) {
            // The script defines window.___callAction once per page and runs the action at once if
            // the global player already has that method. Otherwise it checks every 500 ms. The
            // interval is cleared on the tick where count reaches retryMax, but that tick still
            // checks, so retryMax 0 gives one check after 500 ms and 5 gives six checks over about
            // 3 s.
            String url = "javascript: " +
                    "(function() {" +
                    "if(typeof window.___callAction !== \"function\"){" +
                    "function _callAction(action, ...args){if(typeof player === \"object\" && typeof player[action] === \"function\"){player[action](...args);}}" +
                    "window.___callAction = function callAction(action, value){" +
                    "if(action === \"pauseVideo\" && value>0){_callAction(action, value);}else if(action === \"setVolume\" && value>0){_callAction(action, value);}else{_callAction(action);}" +
                    "};}" +
                    "var _action = '" + action + "';" +
                    "if(typeof player === \"object\" && typeof player[_action] === \"function\"){" +
                    "window.___callAction(_action);" +
                    "}else{" +
                    "var count=0;" +
                    "var checkHasPlayer = setInterval(function(){if(count >= " + retryMax + "){clearInterval(checkHasPlayer);checkHasPlayer = null;}count++;if(typeof player === \"object\" && typeof player[_action] === \"function\"){if(checkHasPlayer) clearInterval(checkHasPlayer);window.___callAction(_action)}}, 500);" +
                    "}" +
                    " })();";
            webView.evaluateJavascript(url, null);
        }
    }

    @Override
    public boolean setPaused(boolean paused, boolean reload) {
        // paused pauses the video, or reloads at the bookmark when reload is also set.
        // Otherwise the video plays with up to 5 retries.
        if (reload && paused) {
            loadDashboard(true);
        } else if (paused) {
            pauseVideo();
        } else {
            playVideo(5);
        }

        // Pausing banks the running span; for example, a span started at 1 000 and paused at 4 000
        // adds 3 000 ms. Playing starts a new span.
        if (paused && playStartMillis > 0) {
            accumulatedPlayMillis += (System.currentTimeMillis() - playStartMillis);
            playStartMillis = 0;
        } else if (!paused){
            playStartMillis = System.currentTimeMillis();
        }
        return true;
    }

    @Override
    public boolean hasOwnPlayback() {
        return true;
    }

    @Override
    protected void restoreBookmark() {
        if (this.isResumeEnabled()) {
            Long bmVal = this.bookmarks.get(slideData.asset._id);
            if (bmVal != null) {
                slideData.bookmark = bmVal;
            }
        }
    }

    @Override
    protected WebView createWebView(View view) {
        return new WebView(getContext());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.slide_youtube_web;
    }

    @Override
    protected void loadDashboard(boolean loadAtBookmark) {
        if (webView != null) {
            // forcePlay is cleared, so a resume that comes before the new page finishes sends its
            // play command with 0 retries.
            forcePlay = false;
            String url = buildUrl(loadAtBookmark);
            webView.loadUrl(url);
        }
    }

    @Override
    protected void resumeWebView() {
        // Starts a new play span. A play command is sent only for an active slide whose URL does
        // not autoplay, with 10 retries once the page has finished and 0 before that.
        slideData.markStarted();
        playStartMillis = System.currentTimeMillis();

        if (this.isActive() && !autoPlayEnabled) {
            playVideo(forcePlay ? 10 : 0);
        }
    }

    @Override
    protected void reloadPage() {
        if (webView != null) {
            webView.reload();
        }
    }

    @Override
    protected void configureWebView(WebView webView) {
        super.configureWebView(webView);
        webView.setWebViewClient(new YoutubeWebClient());
        WebViewUtils.applySettings(webView);
        WebSettings settings = webView.getSettings();

        // The slide's gestureRequired overrides the app setting: 1 requires a user gesture for
        // media, any other non-empty value does not, and an empty value falls back to
        // isGestureRequired.
        if (!TextUtils.isEmpty(slideData.gestureRequired)) {
            settings.setMediaPlaybackRequiresUserGesture(slideData.gestureRequired.equalsIgnoreCase("1"));
        } else {
            settings.setMediaPlaybackRequiresUserGesture(this.appSettings.isGestureRequired());
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    // Mutes the player while ducked or while the slide itself is muted
    @Override
    public void setDucked(boolean ducked) {
        String action = (ducked || this.isMuted()) ? "mute" : "unMute";
        Log.i("BGMusicDuck", "YouTube slide " + (ducked ? "DUCK" : "UNDUCK") + " -> " + action);
        callPlayerAction(action, 5);
    }

    @Override
    protected Long getPlaybackPosition() {
        // Banked time plus the running span, wrapped at the duration when there is one. For
        // example, 70 000 ms with a 60 000 ms duration gives 10 000.
        long totalTime = accumulatedPlayMillis + (playStartMillis > 0 ? (System.currentTimeMillis() - playStartMillis) : 0);
        long duration = this.slideData.getDuration();
        if (duration > 0 && totalTime >= duration) {
            totalTime = totalTime % duration;
        }
        return totalTime;
    }

    @Override
    protected void releaseResources() {
        // Cancels a pending auto tap, banks the running play span and clears autoPlayEnabled and
        // forcePlay, so the next page load decides them again.
        if (focusDisposable != null) { focusDisposable.dispose(); focusDisposable = null; }
        try {
            if (playStartMillis > 0) {
                accumulatedPlayMillis += (System.currentTimeMillis() - playStartMillis);
                playStartMillis = 0;
            }
            autoPlayEnabled = false;
            forcePlay = false;
        } catch (Exception e) {}
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Client bound to the fragment's webView field; each of its callbacks checks that the field is
     * still non-null before acting.
     */
    private class YoutubeWebClient extends BaseWebViewClient {
        @Override
        public void onCrashed() {
            if (webView != null) {
                Logger.log("YoutubeWebSlideFragment::onCrashed");
                setCrashed(true);
                restartWebView(true);
            }
        }

        private void dispatchTapEvent(View view) {
            // Simulate a tap in the middle of the view.
            long downTime = SystemClock.uptimeMillis();
            // The up event is stamped 100 ms after the down event, so the pair reads as a short
            // press, and both events are dispatched straight away.
            long eventTime = SystemClock.uptimeMillis() + 100;
            float x = view.getWidth() / 2f;
            float y = view.getHeight() / 2f;
            MotionEvent motionEventDown = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent motionEventUp = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0);
            view.dispatchTouchEvent(motionEventDown);
            view.dispatchTouchEvent(motionEventUp);
        }

        private void focusWebView(Long t) {
            if (webView != null) {
                webView.requestFocus();
                dispatchTapEvent(webView);
            }
        }

        private void scheduleFocus() {
            // Auto play
            String mediaPlay = slideData.gestureRequired;
            // A tap is scheduled when gestureRequired is 1, or, when it is empty, when the app's
            // auto-tap setting is on; any other value skips it. For 1, this is the case in which
            // configureWebView made playback need a user gesture.
            if (TextUtils.isEmpty(mediaPlay)) {
                if (!appSettings.isAutoTapEnabled())
                    return;
            } else {
                if (!mediaPlay.equalsIgnoreCase("1"))
                    return;
            }
            // Each finished page replaces any pending tap, and the new tap fires 3 s later on the
            // main thread, after focusing the view.
            if (focusDisposable != null) focusDisposable.dispose();
            focusDisposable = Observable.timer(3L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::focusWebView);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (webView != null)
                onPageLoadStarted();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (webView != null) {
                // forcePlay lets later resumes use 10 retries. Playback starts here only when isAdded()
                // holds, the slide is active and the URL did not autoplay.
                forcePlay = true;
                if (isAdded() && isActive() && !autoPlayEnabled) {
                    playVideo(10);
                }
                scheduleFocus();
            }
        }
    }
}
