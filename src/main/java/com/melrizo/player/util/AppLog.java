/*
 * Static wrappers over android.util.Log that tag both levels "Player"; the private constructor
 * prevents instances.
 */
package com.melrizo.player.util;

import android.util.Log;

/**
 * The player's log.
 */
public final class AppLog {
  private static final String TAG = "Player";

  private AppLog() {
  }

  public static void info(String msg) {
    Log.i(TAG, msg);
  }

  public static void debug(String msg) {
    Log.d(TAG, msg);
  }
}
