package com.melrizo.player.util.youtube;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the resolved YouTube stream URLs, so that a stream that fails can be resolved afresh.
 */
public class YoutubeManager {
  private static final YoutubeManager INSTANCE = new YoutubeManager();

  private final StreamCache streamCache = new StreamCache();

  public static YoutubeManager getInstance() {
    return INSTANCE;
  }

  public StreamCache getStreamCache() {
    return streamCache;
  }

  /** Resolved stream URLs by video id. */
  public static class StreamCache {
    private final Map<String, String> urls = Collections.synchronizedMap(new HashMap<>());

    public void put(String videoId, String url) {
      urls.put(videoId, url);
    }

    public String get(String videoId) {
      return urls.get(videoId);
    }

    public void invalidate(String videoId) {
      urls.remove(videoId);
    }
  }
}
