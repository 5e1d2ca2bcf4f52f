// Stands in for ExoPlayer 2's ExoPlayer (not served here): a Player that also takes a MediaSource.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
  void setMediaSource(MediaSource mediaSource);

  final class Builder {
    private final Context context;

    public Builder(Context context) {
      this.context = context;
    }

    public ExoPlayer build() {
      return new ExoPlayerImpl(context.getMainLooper());
    }
  }
}
