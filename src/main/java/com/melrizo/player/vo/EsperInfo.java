package com.melrizo.player.vo;

/**
 * The Esper agent's identity of this device.
 */
public class EsperInfo {
  public String deviceId;
  public String deviceName;
}
