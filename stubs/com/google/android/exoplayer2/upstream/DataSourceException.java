// Stands in for ExoPlayer 2's DataSourceException (not served here): an IO failure with the
// PlaybackException error code that describes it.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public class DataSourceException extends IOException {
  public final int reason;

  public DataSourceException(int reason) {
    super("error code " + reason);
    this.reason = reason;
  }
}
