package com.melrizo.player.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melrizo.player.App;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.Device;

/**
 * App restart, version comparison and the effective timings: a device value wins over the
 * config's, and a missing one falls back to the default (the API timeout to the stored one).
 */
public final class AppUtils {
  public static final String EXTRA_LAUNCH_REASON = "launch_reason";
  private static final int DEFAULT_REFRESH_INTERVAL = 30;

  private AppUtils() {
  }

  public static boolean isReady() {
    return App.getInstance() != null;
  }

  /**
   * Relaunches the main screen in a new task with the launch reason.
   */
  public static void restartApp(Context context, String launchReason) {
    Intent intent = new Intent(context, MainActivity.class)
        .putExtra(EXTRA_LAUNCH_REASON, launchReason)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
    if (context instanceof Activity) {
      ((Activity) context).finish();
    }
  }

  /**
   * Compares dotted numeric versions part by part; a missing or non-numeric part counts as 0.
   */
  public static int compareVersions(String a, String b) {
    String[] left = a == null ? new String[0] : a.split("\\.");
    String[] right = b == null ? new String[0] : b.split("\\.");
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      int diff = Integer.compare(part(left, i), part(right, i));
      if (diff != 0) {
        return diff < 0 ? -1 : 1;
      }
    }
    return 0;
  }

  private static int part(String[] parts, int i) {
    try {
      return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static int getApiTimeout(Device device, AppConfig config) {
    return pick(device == null ? 0 : device.apiTimeout, config == null ? 0 : config.apiTimeout,
        App.getInstance().settings.getApiTimeout());
  }

  public static int getRefreshInterval(Device device, AppConfig config) {
    return pick(device == null ? 0 : device.refreshInterval,
        config == null ? 0 : config.refreshInterval, DEFAULT_REFRESH_INTERVAL);
  }

  public static int getSlideDuration(AppConfig config) {
    return config != null && config.slideDuration > 0
        ? config.slideDuration : App.getInstance().settings.getSlideDuration();
  }

  public static boolean isSyncEnabled(Device device, AppConfig config) {
    return device != null ? device.syncEnabled : config != null && config.syncEnabled;
  }

  private static int pick(int deviceValue, int configValue, int fallback) {
    if (deviceValue > 0) {
      return deviceValue;
    }
    return configValue > 0 ? configValue : fallback;
  }
}
