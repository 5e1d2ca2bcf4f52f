package com.melrizo.player.util;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device identifiers: the MAC address of the network interface and the stored device UUID.
 */
public class DeviceIds {
  /** The first non-loopback interface's MAC as "aa:bb:cc:dd:ee:ff"; empty when there is none. */
  public static String getMacAddress() {
    try {
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        byte[] mac = nif.isLoopback() ? null : nif.getHardwareAddress();
        if (mac != null && mac.length == 6) {
          StringBuilder text = new StringBuilder();
          for (byte b : mac) {
            text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
          }
          return text.toString();
        }
      }
    } catch (Exception e) {
      // no readable interface
    }
    return "";
  }

  public static String readStoredUuid(Context context) {
    return context.getSharedPreferences("device_ids", Context.MODE_PRIVATE).getString("uuid", null);
  }

  public static void storeUuid(Context context, String uuid) {
    context.getSharedPreferences("device_ids", Context.MODE_PRIVATE)
        .edit().putString("uuid", uuid).apply();
  }
}
