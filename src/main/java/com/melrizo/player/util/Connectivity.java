package com.melrizo.player.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrizo.player.App;

/**
 * The current network state.
 */
public final class Connectivity {
  private Connectivity() {
  }

  @SuppressWarnings("deprecation")
  public static boolean isOnline() {
    NetworkInfo info = App.getInstance().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
