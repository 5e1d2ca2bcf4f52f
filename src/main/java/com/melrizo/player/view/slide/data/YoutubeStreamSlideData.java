package com.melrizo.player.view.slide.data;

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
}
