/*
 * Counts an ExoPlayer PlaybackException as a network failure only for its connection-failed or
 * connection-timeout codes; every other error code gives false.
 */
package playback;

import com.google.android.exoplayer2.PlaybackException;

/**
 * Tells network failures apart from other playback errors.
 */
public final class PlaybackErrors {
  private PlaybackErrors() {
  }

  public static boolean isNetworkError(PlaybackException error) {
    return error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
  }
}
