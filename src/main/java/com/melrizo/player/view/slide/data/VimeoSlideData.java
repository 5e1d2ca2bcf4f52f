package com.melrizo.player.view.slide.data;

/**
 * A Vimeo video: the page URL is the source, directUrl the video file it was resolved to.
 */
public class VimeoSlideData extends RemoteVideoSlideData {
  public String directUrl;
}
