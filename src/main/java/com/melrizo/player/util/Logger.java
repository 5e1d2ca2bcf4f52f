package com.melrizo.player.util;

/**
 * The slides' log; writes to the player's log.
 */
public final class Logger {
  private Logger() {
  }

  public static void log(String message) {
    AppLog.info(message);
  }
}
