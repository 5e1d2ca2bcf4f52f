package com.melrizo.player.vo;

/**
 * The stored pairing request: server id, device UUID, pairing code and auto-pairing URL.
 */
public class DeviceRequest {
  public String _id, UUID, pairingCode, autoPairingUrl;
  public boolean paired;

  public boolean isPaired() {
    return paired;
  }
}
