package com.melrizo.player.vo;

/**
 * Screen facts sent to the server.
 */
public class ScreenInfo {
  public int width;
  public int height;
  public int densityDpi;
  public String orientation;
  public boolean screenOn;
}
