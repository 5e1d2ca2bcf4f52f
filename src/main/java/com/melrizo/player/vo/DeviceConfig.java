package com.melrizo.player.vo;

/**
 * A device config from the server (or conf.json): its id and the app config it carries.
 */
public class DeviceConfig {
  public String _id = "";
  public AppConfig config;

  public String getId() {
    return _id;
  }

  public AppConfig convertToAppConfig() {
    return config != null ? config : new AppConfig();
  }

  public int getSlideDuration() {
    return convertToAppConfig().slideDuration;
  }

  public int getApiTimeout() {
    return convertToAppConfig().apiTimeout;
  }
}
