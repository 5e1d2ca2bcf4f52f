package com.melrizo.player.vo;

import java.util.List;

/**
 * A media session a dashboard page opened through the HostBridge: the slide and its media URLs.
 */
public class KioskSession {
  public final String slideId;
  public final List<String> medias;

  public KioskSession(String slideId, List<String> medias) {
    this.slideId = slideId;
    this.medias = medias;
  }
}
