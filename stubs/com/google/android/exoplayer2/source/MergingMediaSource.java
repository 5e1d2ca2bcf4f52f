// Stands in for ExoPlayer 2's MergingMediaSource (not served here): sources played together; it
// prepares only when every one of them does.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class MergingMediaSource implements MediaSource {
  private final MediaSource[] mediaSources;

  public MergingMediaSource(MediaSource... mediaSources) {
    this.mediaSources = mediaSources;
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    for (MediaSource mediaSource : mediaSources) mediaSource.maybeThrowSourceInfoRefreshError();
  }
}
