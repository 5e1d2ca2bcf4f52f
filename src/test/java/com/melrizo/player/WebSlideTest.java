/*
 * Tests slides rendered in a WebView: dashboard pages with scripts, two-factor codes and signed
 * URLs, page-to-host messaging, and YouTube embeds. show pairs the device with the given slides
 * and waits for the first page load. Only then does it swap Rx's computation scheduler for the
 * clock field, so delays inside the slide run only when js advances it. The slide and its WebView
 * are looked up again on every call, because the tests replace both as slides change or reload.
 */
package com.melrizo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import com.bastiaanjansen.otp.HMACAlgorithm;
import com.bastiaanjansen.otp.TOTP;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.view.display.DisplayFragment;
import dashboard.SlideFragment;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;
import stubs.com.ComLink;

/** Dashboard and YouTube page slides shown from the server's assignment. */
@RunWith(RobolectricTestRunner.class)
public class WebSlideTest extends PlayerHarness {
  /**
   * Installed only at the end of show, so pairing and the first load run on the real schedulers.
   */
  private final TestScheduler clock = new TestScheduler();

  @After
  public void resetRx() {
    RxJavaPlugins.reset();
  }

  private SlideFragment<?> show(String slides) throws Exception {
    launch();
    String c = pairingCode();
    // Waits until the harness config's slideDuration of 2 is applied, so slide timing comes from
    // that config.
    await(() -> App.getInstance().settings.getSlideDuration() == 2, 5000);
    op("POST", "op/pair?code=" + c, slides);
    // getLastLoadedUrl stays null until the WebView has been asked to load a page.
    assertTrue(await(() -> web() != null && web().getLastLoadedUrl() != null, 10000));
    RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    return slide();
  }

  private SlideFragment<?> slide() {
    Fragment d = activity.getSupportFragmentManager().findFragmentById(R.id.content);
    return d == null || d.getChildFragmentManager().getFragments().isEmpty() ? null
        : (SlideFragment<?>) d.getChildFragmentManager().getFragments().get(0);
  }

  private ShadowWebView web() {
    SlideFragment<?> s = slide();
    // Expects the slide's root view to be a ViewGroup whose first child is the WebView.
    return s == null || s.getView() == null ? null : shadowOf((WebView) ((ViewGroup) s.getView()).getChildAt(0));
  }

  private String js(long secs) {
    // Moves the test clock, drains the main looper so work posted by the fired timers runs, and
    // returns the latest script the WebView evaluated.
    clock.advanceTimeBy(secs, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return web().getLastEvaluatedJavascript();
  }

  private void send(String m) throws Exception {
    // The object registered for the page under the name Android.
    Object a = web().getJavascriptInterface("Android");
    Method f = a.getClass().getMethod("receiveMessage", String.class);
    // setAccessible lets reflection call the method even when the interface class is not public.
    f.setAccessible(true);
    // The argument completes the JSON, so send("Com\",\"data\":{\"x\":1") delivers
    // {"event":"sendDataToCom","data":{"x":1}}.
    f.invoke(a, "{\"event\":\"sendDataTo" + m + "}}");
    // Drains the looper without moving the clock so the reply reaches the page.
    js(0);
  }

  @Test
  public void dashboardLoadsBuiltUrlRunsScriptWith2faAndActivates() throws Exception {
    SlideFragment<?> s = show("[{\"type\":\"advancedWeb\",\"url\":\"http://h/d?a=1\",\"player\":true,"
        + "\"playerUrl\":\"http://h/p?a=1\",\"scalable\":true,\"scale\":\"2\",\"lifecycleAware\":true,\"maxScriptRuns\":1,"
        + "\"script\":\"go('#')\",\"twoFactorSecret\":\"k\",\"assets\":{\"recordTwoFA\":\"#\",\"digitsTwoFA\":8,\"algorithmTwoFA\":\"sha-256\","
        + "\"javascriptDelayExecute\":1,\"javascriptDelay2FAExecute\":2,\"canResumeOnNextPlay\":true}},"
        + "{\"type\":\"advancedWeb\",\"url\":\"http://h/d\",\"player\":true,\"playerUrl\":\"p\",\"signed\":true,\"token\":\"t---k\"}]");
    ShadowWebView w = web();
    // The playerUrl with muted=0, resumeOnNextPlay=true and scale=2 appended in that order.
    String u = "http://h/p?a=1&muted=0&resumeOnNextPlay=true&scale=2";
    assertEquals(u, w.getLastLoadedUrl());
    // This playback error reloads the same URL with lifecycleRequired=1 appended.
    s.onPlaybackError(true, true);
    assertEquals(u + "&lifecycleRequired=1", w.getLastLoadedUrl());
    w.getWebViewClient().onPageFinished(null, u);
    // A finished page gets the activate command at once, before the clock moves.
    assertTrue(js(0).contains("{\"command\":\"activate\"}"));
    // The expected code uses the same settings as the slide: secret k, 8 digits (digitsTwoFA) and
    // SHA-256 (algorithmTwoFA).
    String c = new TOTP.Builder("k".getBytes()).withPasswordLength(8).withAlgorithm(HMACAlgorithm.SHA256).build().now();
    // After javascriptDelayExecute of 1 s the script runs with the # placeholder from recordTwoFA
    // replaced by the current code.
    assertEquals("go('" + c + "')", js(1));
    // One second later, at javascriptDelay2FAExecute 2, the code is written into the page's
    // recordTwoFA variable.
    assertTrue(js(1).contains("recordTwoFA = '" + c + "'"));
    w.getWebViewClient().onPageFinished(null, u);
    // A second page finish activates the page again.
    assertTrue(js(1).contains("activate"));
    // When the next slide takes over with a new WebView, the old page's last script must be its
    // deactivation.
    assertTrue(await(() -> web() != w, 9000));
    assertTrue(w.getLastEvaluatedJavascript().contains("deactivate"));
    // The second slide is signed, so it loads its url as signed by SignatureUtil with k.
    assertEquals(SignatureUtil.sign("http://h/d", "k"), web().getLastLoadedUrl());
  }

  @Test
  public void pageMessagesReachTheHostAndHostMessagesThePage() throws Exception {
    SlideFragment<?> s = show("[{\"type\":\"advancedWeb\",\"id\":\"s1\",\"hostMessaging\":true,\"player\":true,"
        + "\"playerUrl\":\"http://h/p?a=1\"}]");
    // The com link is configured before the page sends anything to it.
    vm.comManager.configure("m", "t", "d");
    send("Com\"");
    send("Com\",\"data\":{\"x\":1");
    // The data object goes to the most recently opened ComLink as its first written value, and the
    // page is answered with onHostMessage('OK').
    assertEquals("{\"x\":1}", ComLink.OPEN.get(ComLink.OPEN.size() - 1).written.get(0));
    assertTrue(web().getLastEvaluatedJavascript().contains("onHostMessage('OK')"));
    // Only m1 gets media info, a 9000 ms clip, so index 1 has a prepared source to play.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("m1"), new MediaInfo(9000, 0));
    send("Player\",\"data\":{\"command\":\"loadMedias\",\"payload\":{\"medias\":[\"m0\",\"m1\"]}");
    send("Player\",\"data\":{\"command\":\"playMedia\",\"payload\":{\"index\":1}");
    // hostBridge owns the MediaPlayer that the page's player commands drive.
    MediaPlayer p = activity.hostBridge.player;
    assertEquals(DataSource.toDataSource("m1"), shadowOf(p).getDataSource());
    assertTrue(p.isPlaying());
    send("Player\",\"data\":{\"command\":\"skipMedia\",\"payload\":{\"value\":true}");
    s.onPlaybackError(true, true);
    // After skipMedia true, a playback error reloads the player URL with muted=1 instead of
    // muted=0.
    assertEquals("http://h/p?a=1&muted=1", web().getLastLoadedUrl());
    activity.hostBridge.postMessage("it's");
    // The apostrophe is escaped as \' inside the JavaScript string literal.
    assertTrue(web().getLastEvaluatedJavascript().contains("onHostMessage('it\\'s')"));
    vm.refreshState();
    // refreshState is expected to release the bridge's player, leaving it in END.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
  }

  @Test
  public void youtubeSlidePlaysPausesReloadsAtBookmarkAndDucks() throws Exception {
    // The first slide is an embed URL for asset a1 with a 42000 ms bookmark, the second a watch
    // URL.
    SlideFragment<?> s = show("[{\"type\":\"youtubeWeb\",\"embedUrl\":\"http://y/e?v=1\",\"asset\":{\"_id\":\"a1\"},"
        + "\"bookmark\":42000,\"duration\":600},{\"type\":\"youtubeWeb\",\"videoUrl\":\"http://y/w?v=xyz\",\"asset\":{}}]");
    ShadowWebView w = web();
    // The first load adds resumeOnNextPlay but no start parameter.
    assertEquals("http://y/e?v=1&resumeOnNextPlay=true", w.getLastLoadedUrl());
    // A lost render process makes the slide build a new WebView, which loads at the bookmark in
    // whole seconds: 42000 ms gives start=42.
    w.getWebViewClient().onRenderProcessGone(null, null);
    assertNotSame(w, web());
    assertEquals("http://y/e?v=1&resumeOnNextPlay=true&start=42", web().getLastLoadedUrl());
    // The listener from the latest audio-focus request, which each step below drives directly.
    AudioManager.OnAudioFocusChangeListener l = shadowOf(activity.getSystemService(AudioManager.class))
        .getLastAudioFocusRequest().listener;
    // Ducking mutes instead of pausing; gain after it unmutes, while gain after a transient loss
    // resumes playback.
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertTrue(js(0).contains("_action = 'mute'"));
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(js(0).contains("_action = 'unMute'"));
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(js(0).contains("_action = 'pauseVideo'"));
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(js(0).contains("_action = 'playVideo'"));
    l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    // Pausing with reload loads the page again with autoplay=0 inserted before resumeOnNextPlay,
    // still at start=42.
    s.setPaused(true, true);
    assertEquals("http://y/e?v=1&autoplay=0&resumeOnNextPlay=true&start=42", web().getLastLoadedUrl());
    DisplayFragment d = (DisplayFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    assertTrue(await(() -> slide() != s, 9000));
    // After the slide leaves, the DisplayFragment keeps 42000 as the bookmark for asset a1.
    assertEquals(42000L, (long) d.bookmarks.get("a1"));
    // The watch URL's v value xyz ends up in the query of the player page the app loads.
    assertEquals("http://yt.player.example/?xyz&resumeOnNextPlay=true", web().getLastLoadedUrl());
    SlideFragment<?> second = slide();
    // The second slide must also be replaced in time, showing that rotation continues past it.
    assertTrue(await(() -> slide() != second, 5000));
  }
}
