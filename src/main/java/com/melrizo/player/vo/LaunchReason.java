package com.melrizo.player.vo;

/**
 * Why the player was (re)started; passed to restartApp and to analytics.
 */
public enum LaunchReason {
  USER_OR_SYSTEM("user_or_system"),
  SERVER_CHANGE("server_change"),
  REFRESH_APP("refresh_app");

  private final String value;

  LaunchReason(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
