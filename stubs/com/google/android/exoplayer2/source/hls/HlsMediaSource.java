// Stands in for ExoPlayer 2's HlsMediaSource (exoplayer-hls, not served here): an HLS stream whose
// playlist URI must answer.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends BaseMediaSource {
  private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
    super(mediaItem, dataSourceFactory);
  }

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public HlsMediaSource createMediaSource(MediaItem mediaItem) {
      return new HlsMediaSource(mediaItem, dataSourceFactory);
    }
  }
}
