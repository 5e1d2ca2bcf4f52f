// Stand-in for the Esper device SDK's device info: the device's id and name in Esper.
package io.esper.devicesdk;

public class EsperDeviceInfo {
  private final String deviceId;
  private final String deviceName;

  EsperDeviceInfo(String deviceId, String deviceName) {
    this.deviceId = deviceId;
    this.deviceName = deviceName;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceName() {
    return deviceName;
  }
}
