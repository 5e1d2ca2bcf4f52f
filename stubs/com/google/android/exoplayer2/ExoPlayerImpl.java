// Stands in for ExoPlayer 2's ExoPlayerImpl (not served here). It renders nothing: prepare opens the
// source on a background thread, then reports READY or a PlaybackException on the looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
  private final Handler handler;
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private MediaSource source;
  private int state = STATE_IDLE;
  private int generation;
  private boolean playWhenReady;
  private long positionMs, sinceMs;
  private float volume = 1f;

  ExoPlayerImpl(Looper looper) {
    handler = new Handler(looper);
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  @Override
  public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
    setMediaSource(new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(mediaItem));
    positionMs = startPositionMs;
  }

  @Override
  public void setMediaSource(MediaSource mediaSource) {
    stop();
    source = mediaSource;
    positionMs = 0;
  }

  @Override
  public void prepare() {
    if (source == null || state != STATE_IDLE) return;
    MediaSource preparing = source;
    int preparedGeneration = generation;
    setState(STATE_BUFFERING);
    // Only opens the source to check that it can be read; no media is loaded, decoded or rendered.
    new Thread(() -> {
      PlaybackException error = null;
      try {
        preparing.maybeThrowSourceInfoRefreshError();
      } catch (DataSourceException e) {
        error = new PlaybackException(e.getMessage(), e, e.reason);
      } catch (IOException e) {
        error = new PlaybackException(e.toString(), e, e instanceof SocketTimeoutException
            ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
      }
      PlaybackException result = error;
      handler.post(() -> {
        if (preparedGeneration != generation) return;
        setState(result == null ? STATE_READY : STATE_IDLE);
        if (result != null) for (Listener listener : listeners) listener.onPlayerError(result);
      });
    }).start();
  }

  @Override
  public void play() {
    setPlayWhenReady(true);
  }

  @Override
  public void pause() {
    setPlayWhenReady(false);
  }

  @Override
  public boolean isPlaying() {
    return playWhenReady && state == STATE_READY;
  }

  @Override
  public void seekTo(long positionMs) {
    this.positionMs = positionMs;
    sinceMs = SystemClock.elapsedRealtime();
  }

  @Override
  public long getCurrentPosition() {
    // Grows with elapsed time while playing and has no duration, so playback never stops or
    // reaches STATE_ENDED, as the real player does at the end of the media.
    return isPlaying() ? positionMs + SystemClock.elapsedRealtime() - sinceMs : positionMs;
  }

  @Override
  public void setVolume(float volume) {
    // Only stored, since this player renders no audio.
    this.volume = volume;
  }

  @Override
  public void stop() {
    generation++;
    setState(STATE_IDLE);
  }

  @Override
  public void release() {
    stop();
    listeners.clear();
    source = null;
  }

  private void setPlayWhenReady(boolean play) {
    seekTo(getCurrentPosition());
    playWhenReady = play;
  }

  private void setState(int newState) {
    if (state == newState) return;
    seekTo(getCurrentPosition());
    state = newState;
    for (Listener listener : listeners) listener.onPlaybackStateChanged(newState);
  }
}
