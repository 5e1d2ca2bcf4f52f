package com.melrizo.player.vo;

/**
 * App-level config taken from a DeviceConfig: version gates, branding and timings (seconds).
 */
public class AppConfig {
  public String minVersion = "";
  public String minVersionMsg = "";
  public String recommendedVersion = "";
  public String recommendedVersionMsg = "";
  public PowerByMelriZo powerbyMelriZo;
  public int refreshInterval;
  public int slideDuration;
  public int apiTimeout;
  public boolean syncEnabled;
}
