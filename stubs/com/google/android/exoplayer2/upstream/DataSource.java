// Stands in for ExoPlayer 2's DataSource (not served here). open takes the URI itself (the real
// one takes a DataSpec) and only checks that the data can be opened.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
  long open(Uri uri) throws IOException;

  interface Factory {
    DataSource createDataSource();
  }
}
