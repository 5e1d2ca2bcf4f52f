package dashboard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.melrizo.player.App;
import com.melrizo.player.util.Logger;
import com.melrizo.player.util.Toasts;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.slide.data.SlideData;

import java.util.ArrayList;
import java.util.List;

import store.AppSettings;

/**
 * A slide that owns a WebView inside slideView. The view is created (createWebView, then
 * configureWebView) with the slide's view, loaded on the first resume and resumed on each one,
 * paused with the slide, restarted after a renderer crash and released with the slide's view.
 */
public abstract class WebSlideFragment<DATA extends SlideData, WEBVIEW extends WebView> extends SlideFragment<DATA> {
    protected WEBVIEW webView;
    protected ViewGroup slideView;
    protected final AppSettings appSettings = App.getInstance().settings;
    protected MainActivity mainActivity;
    private boolean loaded;
    private boolean crashed;

    protected abstract WEBVIEW createWebView(View view);

    /** Hook for the slide's clients and settings; called before the view is added. */
    protected void configureWebView(WEBVIEW webView) {
    }

    protected abstract void loadDashboard(boolean reload);

    protected abstract void resumeWebView();

    protected abstract void reloadPage();

    /** Frees what the slide holds for its page, just before the WebView is destroyed. */
    protected void releaseResources() {
    }

    protected boolean canResumeOnNextPlay() {
        return isResumeEnabled();
    }

    protected void captureIfVisible() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    @Override
    protected void setupView(View view) {
        slideView = (ViewGroup) view;
        attachWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView == null) return;
        if (!loaded) {
            loaded = true;
            restoreBookmark();
            loadDashboard(false);
        }
        resumeWebView();
    }

    @Override
    public void onPause() {
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        slideView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    private void attachWebView() {
        webView = createWebView(slideView);
        configureWebView(webView);
        slideView.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void releaseWebView() {
        if (webView == null) return;
        releaseResources();
        slideView.removeView(webView);
        webView.destroy();
        webView = null;
    }

    /** Replaces the WebView with a new one and loads the page again. */
    protected void restartWebView(boolean crashed) {
        setCrashed(crashed);
        releaseWebView();
        attachWebView();
        loadDashboard(false);
        if (isActive()) resumeWebView();
    }

    protected void setCrashed(boolean crashed) {
        this.crashed = crashed;
    }

    protected void onPageLoadStarted() {
        if (crashed) {
            crashed = false;
            Logger.log(getClass().getSimpleName() + " page loading again after a renderer crash");
        }
    }

    protected void handleRenderCrash() {
        Logger.log(getClass().getSimpleName() + " renderer gone, WebView restarted");
        if (appSettings.isDebugMode()) Toasts.show(getContext(), "Page crashed, restarted");
    }

    /** Grants the page the camera or microphone when the app holds that permission. */
    protected void handlePermissionRequest(MainActivity activity, PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                    : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
            if (permission != null && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    /** The slide comes back after others, so the page may continue where it left off. */
    protected boolean isResumeEnabled() {
        return requireArguments().getInt(COUNT_KEY) > 1;
    }

    protected boolean isPortrait() {
        return requireContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isActiveFragment() {
        return isActive();
    }
}
