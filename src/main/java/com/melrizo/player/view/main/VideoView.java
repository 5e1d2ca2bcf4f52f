package com.melrizo.player.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Shows the host's shared player in a slide. It plays a URL from a position or a prepared media
 * source, and reports the player's ready, ended and error events to its listener.
 */
public class VideoView extends FrameLayout implements Player.Listener {
  /** What a slide hears from the player. */
  public interface Listener {
    void onPlayerError(PlaybackException error);

    void onReady();

    void onEnded();
  }

  private ExoPlayer player;
  private Listener listener;
  private TextView subtitleView;

  public VideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void setPlayer(ExoPlayer player) {
    if (this.player != null) this.player.removeListener(this);
    this.player = player;
    player.addListener(this);
  }

  public void play(String url, long startPositionMs) {
    player.setMediaItem(MediaItem.fromUri(url), Math.max(0L, startPositionMs));
    player.prepare();
    player.play();
  }

  public void setMediaSource(MediaSource mediaSource) {
    player.setMediaSource(mediaSource);
    player.prepare();
    player.play();
  }

  /** Shows the subtitle area at the bottom of the picture. */
  public void enableSubtitles() {
    if (subtitleView != null) return;
    subtitleView = new TextView(getContext());
    addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
  }

  public void setVolume(float volume) {
    if (player != null) player.setVolume(volume);
  }

  public boolean isPlaying() {
    return player != null && player.isPlaying();
  }

  public void pause() {
    if (player != null) player.pause();
  }

  public void resume() {
    if (player != null) player.play();
  }

  public void seekTo(long positionMs) {
    if (player != null) player.seekTo(positionMs);
  }

  public long getCurrentPosition() {
    return player != null ? player.getCurrentPosition() : 0L;
  }

  /** Stops the shared player and lets go of it; the player itself belongs to the host. */
  public void release() {
    if (player == null) return;
    player.removeListener(this);
    player.stop();
    player = null;
  }

  @Override
  public void onPlaybackStateChanged(int playbackState) {
    if (listener == null) return;
    if (playbackState == Player.STATE_READY) listener.onReady();
    else if (playbackState == Player.STATE_ENDED) listener.onEnded();
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    if (listener != null) listener.onPlayerError(error);
  }
}
