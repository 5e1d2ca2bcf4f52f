package com.melrizo.player.vo;

/**
 * The device's external COM link settings.
 */
public class ComData {
  public String manufacturer;
  public String comType;
  public String comData;
}
