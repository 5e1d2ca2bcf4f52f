package com.melrizo.player.view.slide.data;

import com.melrizo.player.util.youtube.YoutubeManager;

import java.io.File;

/**
 * A resolved YouTube stream: HLS or progressive, with an optional separate audio URL and a
 * downloaded WebVTT subtitle file (local, so not read from JSON).
 */
public class YoutubeStreamSlideData extends RemoteVideoSlideData {
  public String videoId;
  public boolean hls;
  public String audioUrl;
  public String subtitleLanguage;
  public transient File subtitleFile;

  /** Takes the stream URL resolved earlier for this video, or keeps this one as resolved. */
  void useStreamCache() {
    YoutubeManager.StreamCache cache = YoutubeManager.getInstance().getStreamCache();
    String cached = cache.get(videoId);
    if (cached != null) {
      resolvedUrl = cached;
    } else {
      cache.put(videoId, sourceUrl);
    }
  }
}
