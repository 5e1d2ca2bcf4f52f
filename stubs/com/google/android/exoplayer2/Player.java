// Stands in for ExoPlayer 2's Player (not served here): the playback states, the listener and the
// controls the app uses.
package com.google.android.exoplayer2;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  interface Listener {
    default void onPlaybackStateChanged(int playbackState) {
    }

    default void onPlayerError(PlaybackException error) {
    }
  }

  void addListener(Listener listener);

  void removeListener(Listener listener);

  void setMediaItem(MediaItem mediaItem, long startPositionMs);

  void prepare();

  void play();

  void pause();

  boolean isPlaying();

  void seekTo(long positionMs);

  long getCurrentPosition();

  void setVolume(float volume);

  void stop();

  void release();
}
