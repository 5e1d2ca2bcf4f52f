// Stands in for ExoPlayer 2's DefaultHttpDataSource (not served here): opens an HTTP(S) URI with the
// user agent and fails on a status >= 400 (an unfollowed redirect passes, so the flag is moot).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.PlaybackException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource implements DataSource {
  private final String userAgent;

  private DefaultHttpDataSource(String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  public long open(Uri uri) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
    try {
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
      if (connection.getResponseCode() >= 400) {
        throw new DataSourceException(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
      }
      return connection.getContentLengthLong();
    } finally {
      connection.disconnect();
    }
  }

  public static final class Factory implements DataSource.Factory {
    private String userAgent;

    public Factory setUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
      return this;
    }

    @Override
    public DefaultHttpDataSource createDataSource() {
      return new DefaultHttpDataSource(userAgent);
    }
  }
}
