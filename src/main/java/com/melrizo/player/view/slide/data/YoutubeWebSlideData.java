package com.melrizo.player.view.slide.data;

/**
 * A YouTube video played in its web page. Start times are in seconds (the embed's start
 * parameter); the bookmark and the duration are handed out in milliseconds.
 */
public class YoutubeWebSlideData extends SlideData {
  public String embedUrl;
  public String videoUrl;
  public String gestureRequired;
  /** Saved playback position in milliseconds. */
  public long bookmark;
  /** Configured start, in seconds. */
  private long startTime;
  /** Video length, in seconds. */
  private long duration;
  private boolean started;

  /** Seconds to start a normal load at: the configured start, then the bookmark once played. */
  public long getStartTime() {
    return started ? getBookmarkStartTime() : startTime;
  }

  /** The bookmark in seconds. */
  public long getBookmarkStartTime() {
    return bookmark / 1000;
  }

  public void markStarted() {
    started = true;
  }

  /** The video length in milliseconds. */
  public long getDuration() {
    return duration * 1000;
  }
}
