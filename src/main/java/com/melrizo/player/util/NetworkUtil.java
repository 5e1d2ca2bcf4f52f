package com.melrizo.player.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrizo.player.App;

/** Whether the device has a connected network right now. */
public class NetworkUtil {
  public static boolean isConnected() {
    ConnectivityManager cm = App.getInstance().getSystemService(ConnectivityManager.class);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
