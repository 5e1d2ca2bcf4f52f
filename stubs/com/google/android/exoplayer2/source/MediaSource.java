// Stands in for ExoPlayer 2's MediaSource (not served here): media the player can prepare.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
  /** Throws the error that keeps this source from being prepared, if any (blocking). */
  void maybeThrowSourceInfoRefreshError() throws IOException;
}
