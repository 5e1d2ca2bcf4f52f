package com.melrizo.player.view.slide.data;

/**
 * A video played from a remote URL on the host's player: the source URL, the URL it resolved to
 * and the position to start at.
 */
public abstract class RemoteVideoSlideData extends SlideData {
  public String sourceUrl;
  public String resolvedUrl;
  public boolean detachOnRelease;
  /** Milliseconds. */
  private long startPosition;
  private String description;

  public long getStartPosition() {
    return startPosition;
  }

  public String getDescription() {
    return description;
  }
}
