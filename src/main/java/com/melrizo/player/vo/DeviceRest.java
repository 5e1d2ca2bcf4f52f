/*
 * Extends Device with pairing-request fields and offers a Device or DeviceRequest view of itself.
 */
package com.melrizo.player.vo;

/**
 * The server's device response: the device plus its pairing request data.
 */
public class DeviceRest extends Device {
  public String cpuid, pairingCode, autoPairingUrl;

  public boolean isAssigned() {
    return isAssignment();
  }

  /**
   * Returns this object itself, not a copy.
   */
  public Device convertToDevice() {
    return this;
  }

  /**
   * cpuid is not copied into the request.
   */
  public DeviceRequest convertToDeviceRequest() {
    DeviceRequest request = new DeviceRequest();
    request._id = _id;
    request.UUID = UUID;
    request.pairingCode = pairingCode;
    request.autoPairingUrl = autoPairingUrl;
    request.paired = paired;
    return request;
  }
}
