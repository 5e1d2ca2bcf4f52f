/*
 * Each method formats its facts into one AppLog info line prefixed "DeviceInfo::", and device and
 * request must be non-null wherever they are read.
 */
package com.melrizo.player.util;

import android.content.Context;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;

/** Reports device facts (volume, identity, paired state) to the app log. */
public class DeviceInfoReporter {
  public static void reportVolume(Context context, DeviceRequest request, Device device,
      int volume) {
    AppLog.info("DeviceInfo::volume " + device.UUID + " " + volume);
  }

  public static void reportDevice(Context context, DeviceRequest request, Device device) {
    // Example output: "DeviceInfo::device <UUID> <deviceName> request <request _id>".
    AppLog.info("DeviceInfo::device " + device.UUID + " " + device.deviceName + " request "
        + request._id);
  }

  public static void reportPaired(Context context, boolean paired) {
    AppLog.info("DeviceInfo::paired " + paired);
  }
}
