// Stands in for ExoPlayer 2's BaseMediaSource (not served here): a media item read through a data
// source. Preparing opens the item's URI; a file URI must name an existing file. Like the real
// progressive and HLS sources, it ignores the item's subtitle configurations.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;

import java.io.File;
import java.io.IOException;

public abstract class BaseMediaSource implements MediaSource {
  private final MediaItem mediaItem;
  private final DataSource.Factory dataSourceFactory;

  protected BaseMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    Uri uri = mediaItem.localConfiguration.uri;
    if ("file".equals(uri.getScheme())) {
      if (!new File(uri.getPath()).isFile()) {
        throw new DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
      }
    } else {
      dataSourceFactory.createDataSource().open(uri);
    }
  }
}
