package com.melrizo.player.vo;

import java.util.List;

/**
 * Media URLs to preload.
 */
public class Playlists {
  public List<String> media;
}
