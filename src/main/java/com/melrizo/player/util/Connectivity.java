package com.melrizo.player.util;

/**
 * The current network state.
 */
public final class Connectivity {
  private Connectivity() {
  }

  public static boolean isOnline() {
    return NetworkUtil.isConnected();
  }
}
