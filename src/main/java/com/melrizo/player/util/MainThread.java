package com.melrizo.player.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the UI thread (for callers on other threads, such as JavaScript interfaces).
 */
public final class MainThread {
  private MainThread() {
  }

  public static void run(Runnable task) {
    new Handler(Looper.getMainLooper()).post(task);
  }
}
