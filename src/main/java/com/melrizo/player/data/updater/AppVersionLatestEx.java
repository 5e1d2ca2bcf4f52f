package com.melrizo.player.data.updater;

/**
 * The app is already on the latest version.
 */
public class AppVersionLatestEx extends Exception {
  public final String latestVersion;

  public AppVersionLatestEx(String latestVersion) {
    super("already latest: " + latestVersion);
    this.latestVersion = latestVersion;
  }
}
