/*
 * Loops through a PlayerData's slides: showNext replaces the child fragment in this fragment's own
 * FrameLayout with the next slide that createSlide can build, and a delayed runnable on the main
 * handler repeats that after the configured slide duration whenever there is more than one slide.
 * Resume takes audio focus and starts or continues the loop; pause cancels the pending switch and
 * abandons focus. Focus changes duck a DuckListener slide or pause the slide's own playback.
 */
package com.melrizo.player.view.display;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.melrizo.player.App;
import com.melrizo.player.util.Logger;
import com.melrizo.player.view.base.SlideHostFragment;
import com.melrizo.player.view.slide.data.AdvancedWebSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.VideoStreamSlideData;
import com.melrizo.player.view.slide.data.VimeoSlideData;
import com.melrizo.player.view.slide.data.YoutubeStreamSlideData;
import com.melrizo.player.view.slide.data.YoutubeWebSlideData;
import com.melrizo.player.vo.PlayerData;

import dashboard.AdvancedWebFragment;
import dashboard.DuckListener;
import dashboard.SlideFragment;
import dashboard.VideoStreamFragment;
import dashboard.VimeoFragment;
import dashboard.YoutubeStreamFragment;
import dashboard.YoutubeWebFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the PlayerData's slides one at a time as child fragments in its own container, moving on
 * after the slide duration. It holds the slides' bookmarks, and pauses or ducks the slide's own
 * playback while Android's audio focus asks for it.
 */
public class DisplayFragment extends SlideHostFragment {
  private static final String DATA_KEY = "PLAYER_DATA";

  /** Playback positions in ms by asset id, written by slides as they leave. */
  public final Map<String, Long> bookmarks = new HashMap<>();
  /**
   * Carries both the slide switches and the focus callbacks, so they run in order on the main
   * thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single stored Runnable, so that removeCallbacks in onPause cancels exactly the posted
   * switch.
   */
  private final Runnable next = this::showNext;
  private PlayerData playerData;
  private int containerId;
  /**
   * -1 means nothing has been shown yet; the first step in showNext makes it 0.
   */
  private int index = -1;
  private AudioFocusRequest focusRequest;
  /**
   * Set only when this fragment paused the slide for lost focus, so a later gain never resumes a
   * slide that was paused for other reasons.
   */
  private boolean pausedForFocus;

  public static DisplayFragment newInstance(PlayerData data) {
    DisplayFragment fragment = new DisplayFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(DATA_KEY, data);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    playerData = (PlayerData) requireArguments().getSerializable(DATA_KEY);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout view = new FrameLayout(inflater.getContext());
    // The generated id ties the slides to this container and lets the focus listener find the
    // current slide.
    containerId = View.generateViewId();
    view.setId(containerId);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Built anew on each resume and abandoned in onPause with the same object.
    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setOnAudioFocusChangeListener(this::onAudioFocusChange, handler).build();
    audio().requestAudioFocus(focusRequest);
    // The first resume shows slide 0; later ones keep the current slide and wait a full duration
    // before switching.
    if (index < 0) showNext();
    else scheduleNext();
  }

  @Override
  public void onPause() {
    handler.removeCallbacks(next);
    audio().abandonAudioFocusRequest(focusRequest);
    super.onPause();
  }

  public void onHistoryUpdated() {
    Logger.log("Display page history updated");
  }

  public void onDashboardStarted(String webviewInstanceId) {
    Logger.log("Display dashboard started " + webviewInstanceId);
  }

  public void onDashboardLoaded(String token, long loadTimeMs) {
    Logger.log("Display dashboard loaded " + token + " in " + loadTimeMs + "ms");
  }

  private AudioManager audio() {
    return requireContext().getSystemService(AudioManager.class);
  }

  /** Ducks the slide while asked to, and pauses its own playback while focus is lost. */
  private void onAudioFocusChange(int change) {
    Fragment slide = getChildFragmentManager().findFragmentById(containerId);
    if (slide instanceof DuckListener && change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      ((DuckListener) slide).setDucked(true);
    } else if (slide instanceof DuckListener && change == AudioManager.AUDIOFOCUS_GAIN) {
      ((DuckListener) slide).setDucked(false);
    }
    // A can-duck loss only ducks; full and transient losses pause.
    boolean lost = change == AudioManager.AUDIOFOCUS_LOSS
        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
    // Pauses on loss, and on gain resumes only a slide that was paused here.
    if (slide instanceof SlideFragment && ((SlideFragment<?>) slide).hasOwnPlayback()
        && (lost || pausedForFocus && change == AudioManager.AUDIOFOCUS_GAIN)) {
      ((SlideFragment<?>) slide).setPaused(lost, false);
      pausedForFocus = lost;
    }
  }

  /** Replaces the shown slide with the next one that has a fragment. */
  private void showNext() {
    List<SlideData> slides = playerData.slides;
    // At most one pass: with 3 slides and index 2 it tries 0, 1 and 2, and if none builds a
    // fragment the shown slide stays.
    for (int tried = 0; tried < slides.size(); tried++) {
      index = (index + 1) % slides.size();
      SlideFragment<?> slide = createSlide(slides.get(index), index, slides.size());
      if (slide != null) {
        // commitNow attaches the slide before onReadyToShow is posted to run after the current
        // message.
        getChildFragmentManager().beginTransaction().replace(containerId, slide).commitNow();
        handler.post(slide::onReadyToShow);
        break;
      }
    }
    // Rescheduled even when no fragment was built, so the loop keeps trying.
    scheduleNext();
  }

  private void scheduleNext() {
    // The setting is in seconds: 10 gives a 10000 ms delay. A single slide simply stays.
    if (playerData.slides.size() > 1) {
      handler.postDelayed(next, App.getInstance().settings.getSlideDuration() * 1000L);
    }
  }

  /**
   * Unknown slide types give null, which showNext skips.
   */
  private static SlideFragment<?> createSlide(SlideData data, int index, int count) {
    if (data instanceof AdvancedWebSlideData) return AdvancedWebFragment.newInstance((AdvancedWebSlideData) data, index, count);
    if (data instanceof YoutubeWebSlideData) return YoutubeWebFragment.newInstance((YoutubeWebSlideData) data, index, count);
    if (data instanceof VimeoSlideData) return VimeoFragment.newInstance((VimeoSlideData) data, index, count);
    if (data instanceof VideoStreamSlideData) return VideoStreamFragment.newInstance((VideoStreamSlideData) data, index, count);
    if (data instanceof YoutubeStreamSlideData) return YoutubeStreamFragment.newInstance((YoutubeStreamSlideData) data, index, count);
    return null;
  }
}
