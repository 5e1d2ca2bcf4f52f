package com.melrizo.player.util.dashboardshots;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Window;
import android.webkit.WebView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import remote.RemoteMonitor;
import shots.ImageHash;

/**
 * Watches one page load of a dashboard, from start() to stop(). Contract: the page sets
 * window.dashboardRenders (its render count) and window.dashboardError (a load error type); both
 * are polled each second, so the page already loaded at start() is reached. Else a load counts
 * once the WebView's picture stays the same; the cap ends the wait. Callbacks run on main.
 */
public class LoadMonitor {
  private static final long TICK_MS = 1000;
  private static final long MAX_WAIT_MS = 30_000;
  private static final int STABLE_SAMPLES = 3;
  private static final String POLL = "[window.dashboardRenders || 0, window.dashboardError || '']";

  public interface Callback {
    void onReRender(long renderCount);
    void onError(String errorType, long elapsedMs);
    void onLoaded(long loadMs, boolean viaContract);
    void onCapReached(long maxWaitMs);
  }

  private final RemoteMonitor schedulers;
  private final Callback callback;
  private WebView webView;
  private Window window;
  private Disposable timer;
  private boolean running;
  private long startedAt;
  private long renders = -1;
  private long lastHash;
  private int sameSamples;

  public LoadMonitor(WebView webView, RemoteMonitor schedulers, Callback callback) {
    this.webView = webView;
    this.schedulers = schedulers;
    this.callback = callback;
  }

  /** Without a window the picture is not sampled. */
  public void start(Window window, WebView webView) {
    this.window = window;
    this.webView = webView;
    startedAt = SystemClock.uptimeMillis();
    running = true;
    schedule();
  }

  public void stop() {
    running = false;
    if (timer != null) timer.dispose();
  }

  private void schedule() {
    timer = schedulers.mainThread().scheduleDirect(this::tick, TICK_MS, TimeUnit.MILLISECONDS);
  }

  private void tick() {
    if (!running) return;
    webView.evaluateJavascript(POLL, this::onPoll);
    if (renders < 0 && window != null && pictureStable()) {
      stop();
      callback.onLoaded(elapsed(), false);
    } else if (renders < 0 && elapsed() >= MAX_WAIT_MS) {
      stop();
      callback.onCapReached(MAX_WAIT_MS);
    } else {
      schedule();
    }
  }

  private void onPoll(String value) {
    try {
      JSONArray state = new JSONArray(value);
      long count = state.getLong(0);
      String error = state.getString(1);
      if (!running) return;
      if (renders < 0 && !error.isEmpty()) {
        stop();
        callback.onError(error, elapsed());
      } else if (renders < 0 && count > 0) {
        renders = count;
        callback.onLoaded(elapsed(), true);
      } else if (renders >= 0 && count > renders) {
        renders = count;
        callback.onReRender(count);
      }
    } catch (JSONException noPage) {
      // no page: the result was "null"
    }
  }

  // The WebView drawn at a quarter size; a blank or flat picture never counts as stable.
  private boolean pictureStable() {
    int w = webView.getWidth() / 4;
    int h = webView.getHeight() / 4;
    if (w <= 0 || h <= 0) return false;
    Bitmap sample = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(sample);
    canvas.scale(0.25f, 0.25f);
    webView.draw(canvas);
    int[] lumas = ShotCapture.lumaGrid(sample);
    sample.recycle();
    int side = ShotCapture.gridSize();
    long hash = lumas == null || ImageHash.isDegenerate(lumas, side, side) ? 0 : ImageHash.dHash(lumas, side, side);
    sameSamples = hash != 0 && hash == lastHash ? sameSamples + 1 : 1;
    lastHash = hash;
    return sameSamples >= STABLE_SAMPLES;
  }

  private long elapsed() {
    return SystemClock.uptimeMillis() - startedAt;
  }
}
