// Stands in for ExoPlayer 2's MediaItem (not served here): a URI with its subtitle configurations.
package com.google.android.exoplayer2;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class MediaItem {
  public final LocalConfiguration localConfiguration;

  private MediaItem(LocalConfiguration localConfiguration) {
    this.localConfiguration = localConfiguration;
  }

  public static MediaItem fromUri(String uri) {
    return new Builder().setUri(Uri.parse(uri)).build();
  }

  public static final class LocalConfiguration {
    public final Uri uri;
    public final List<SubtitleConfiguration> subtitleConfigurations;

    private LocalConfiguration(Uri uri, List<SubtitleConfiguration> subtitleConfigurations) {
      this.uri = uri;
      this.subtitleConfigurations = subtitleConfigurations;
    }
  }

  public static final class Builder {
    private Uri uri;
    private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

    public Builder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
      // Keeps the caller's list itself, where the real builder takes an immutable copy.
      this.subtitleConfigurations = subtitleConfigurations;
      return this;
    }

    public MediaItem build() {
      // Always builds a LocalConfiguration, even with no URI set; the real builder leaves
      // localConfiguration null when the URI is null.
      return new MediaItem(new LocalConfiguration(uri, subtitleConfigurations));
    }
  }

  public static final class SubtitleConfiguration {
    public final Uri uri;
    public final String mimeType;
    public final String language;
    public final int selectionFlags;

    private SubtitleConfiguration(Builder builder) {
      uri = builder.uri;
      mimeType = builder.mimeType;
      language = builder.language;
      selectionFlags = builder.selectionFlags;
    }

    public static final class Builder {
      private final Uri uri;
      private String mimeType;
      private String language;
      private int selectionFlags;

      public Builder(Uri uri) {
        this.uri = uri;
      }

      public Builder setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
      }

      public Builder setLanguage(String language) {
        this.language = language;
        return this;
      }

      public Builder setSelectionFlags(int selectionFlags) {
        this.selectionFlags = selectionFlags;
        return this;
      }

      public SubtitleConfiguration build() {
        return new SubtitleConfiguration(this);
      }
    }
  }
}
