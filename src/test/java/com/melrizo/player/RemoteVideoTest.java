/*
 * Checks video slides that play through the shared ExoPlayer of the content DisplayFragment. show
 * launches once per test, pairs the device with a single slide whose M/ prefix is rewritten to the
 * server's media path, and waits until the first child fragment has the expected class. The tests
 * then act on that slide directly: pausing it, feeding it playback errors, and reading its error
 * overlay or the YouTube stream cache.
 */
package com.melrizo.player;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.melrizo.player.util.youtube.YoutubeManager;
import com.melrizo.player.view.display.DisplayFragment;

import dashboard.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote video slides on the shared player, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RemoteVideoTest extends PlayerHarness {
  /**
   * Null until the first show; a later show in the same test reuses this code and re-pairs with
   * new slides without relaunching.
   */
  private String c;

  private RemoteVideoFragment<?> show(Class<?> k, String json) throws Exception {
    if (c == null) {
      launch();
      c = pairingCode();
    }
    // M/ becomes base plus media/, so M/a.mp4 turns into a URL under the test server's media path.
    op("POST", "op/pair?code=" + c, "[{" + json.replace("M/", base + "media/") + "}]");
    assertTrue(await(() -> k.isInstance(slide()), 10000));
    return (RemoteVideoFragment<?>) slide();
  }

  private DisplayFragment host() {
    return (DisplayFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
  }

  private Fragment slide() {
    // A missing content fragment or one without children yields null rather than throwing.
    List<Fragment> f = host() == null ? List.of() : host().getChildFragmentManager().getFragments();
    return f.isEmpty() ? null : f.get(0);
  }

  private boolean playing() {
    // Waits up to 10 s; false means playback never started.
    return await(() -> host().getSharedPlayer().isPlaying(), 10000);
  }

  private View err(Fragment f) {
    return f.getView().findViewById(R.id.error_container);
  }

  private String errText(Fragment f) {
    return ((TextView) f.getView().findViewById(R.id.error_text)).getText().toString();
  }

  @Test
  public void streamPlaysFromSavedPositionPausesAndRetriesNetworkErrors() throws Exception {
    RemoteVideoFragment<?> s = show(VideoStreamFragment.class,
        "\"type\":\"videoStream\",\"sourceUrl\":\"M/a.mp4\",\"startPosition\":5000");
    assertTrue(playing());
    ExoPlayer p = host().getSharedPlayer();
    // startPosition 5000 makes playback begin at or after 5 s.
    assertTrue(p.getCurrentPosition() >= 5000);
    // Pausing a playing slide is expected to return true and stop the shared player.
    assertTrue(s.setPaused(true, false));
    assertFalse(p.isPlaying());
    s.setPaused(false, false);
    assertTrue(p.isPlaying());

    PlaybackException e = new PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
    // Three network errors leave the overlay hidden and the fourth shows it, so up to three are
    // absorbed by retries.
    for (int i = 0; i < 3; i++) {
      s.onPlayerError(e);
    }
    assertEquals(View.GONE, err(s).getVisibility());
    s.onPlayerError(e);
    assertEquals(View.VISIBLE, err(s).getVisibility());
    assertEquals("Network error\nCheck the network connection.", errText(s));
  }

  @Test
  public void unreachableStreamShowsDescriptionTitleCodeAndMessage() throws Exception {
    RemoteVideoFragment<?> s = show(VideoStreamFragment.class,
        "\"type\":\"videoStream\",\"sourceUrl\":\"M/missing.mp4\",\"description\":\"Lobby\"");
    // missing.mp4 is not served, so the player fails on its own and the overlay appears.
    assertTrue(await(() -> err(s).getVisibility() == View.VISIBLE, 10000));
    // The text is the description, a blank line, the title with the error code in parentheses,
    // then the message.
    assertEquals("Lobby\n\nPlayback error (2004)\nThis video cannot be played.", errText(s));
  }

  @Test
  public void vimeoResolvesItsPageAfterTheFourthError() throws Exception {
    RemoteVideoFragment<?> s = show(VimeoFragment.class,
        "\"type\":\"vimeo\",\"sourceUrl\":\"https://vimeo.com/77\",\"directUrl\":\"M/missing.mp4\"");
    // directUrl cannot be played, yet playback starts once the slide resolves the Vimeo page
    // through the vimeo/resolve URL the harness configured.
    assertTrue(playing());
    assertEquals(View.GONE, err(s).getVisibility());
    // The overlay stays hidden, but the error text from the last failed attempt remains in the
    // view.
    assertTrue(errText(s).contains("(2004)"));
  }

  @Test
  public void youtubeStreamMergesAudioUnlessHlsAndInvalidatesItsCacheOnError() throws Exception {
    // The cache is a single instance shared by both shows in this test.
    YoutubeManager.StreamCache cache = YoutubeManager.getInstance().getStreamCache();
    String y = "\"type\":\"youtubeStream\",\"videoId\":\"v1\",\"sourceUrl\":\"M/v.mp4\",\"audioUrl\":\"M/missing.m4a\"";
    show(YoutubeStreamFragment.class, y);
    // The audio URL is not served, so the merged stream fails and the v1 entry is removed from the
    // cache.
    assertTrue(await(() -> cache.get("v1") == null, 10000));
    // With hls true the audio URL is not merged, so the same missing audio no longer stops
    // playback.
    show(YoutubeStreamFragment.class, y.replace("v1", "v2") + ",\"hls\":true");
    assertTrue(playing());
    // The entry cached for v2 is the rewritten sourceUrl.
    assertEquals(base + "media/v.mp4", cache.get("v2"));
  }
}
