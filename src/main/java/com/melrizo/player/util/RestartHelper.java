package com.melrizo.player.util;

import android.app.Activity;
import android.content.Context;

/**
 * A full restart relaunches the screen, so it is allowed only from a running activity.
 */
public final class RestartHelper {
  private RestartHelper() {
  }

  public static boolean canRestart(Context context) {
    return context instanceof Activity && !((Activity) context).isFinishing();
  }
}
