package com.melrizo.player.vo;

/**
 * Request body for auto-pairing: the device UUID and its MAC address.
 */
public class AutoPairData {
  public String cpuid;
  public String mac;

  public static AutoPairData generate(String uuid, String mac) {
    AutoPairData data = new AutoPairData();
    data.cpuid = uuid;
    data.mac = mac;
    return data;
  }
}
