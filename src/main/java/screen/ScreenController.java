/*
 * Keeps the screen awake only while both started and keepOn are true, and reports the screen's
 * metrics. Each of the four setters changes one flag and then calls applyLock. applyLock creates
 * the wake lock the first time it is needed and acquires it, or releases it otherwise.
 */
package screen;

import android.content.Context;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.melrizo.player.vo.ScreenInfo;

/**
 * The screen: its size and state for the server, and keeping it on on request (a wake lock held
 * while started).
 */
public class ScreenController {
  private final Context context;
  private final PowerManager power;
  private PowerManager.WakeLock lock;
  private boolean started;
  private boolean keepOn;

  public ScreenController(Context context) {
    this.context = context;
    power = context.getSystemService(PowerManager.class);
  }

  public void start() {
    started = true;
    applyLock();
  }

  public void stop() {
    started = false;
    applyLock();
  }

  public void keepScreenOn() {
    keepOn = true;
    applyLock();
  }

  public void releaseScreenOn() {
    keepOn = false;
    applyLock();
  }

  public ScreenInfo getScreenInfo() {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    ScreenInfo info = new ScreenInfo();
    info.width = metrics.widthPixels;
    info.height = metrics.heightPixels;
    info.densityDpi = metrics.densityDpi;
    // Any orientation other than landscape, including an undefined one, is reported as portrait.
    info.orientation = context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    info.screenOn = power.isInteractive();
    return info;
  }

  @SuppressWarnings("deprecation")
  private void applyLock() {
    if (keepOn && started) {
      if (lock == null) {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, instead of only
        // keeping it on.
        lock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "player:screen");
        // The lock is not reference-counted, so a single release undoes any number of acquire
        // calls.
        lock.setReferenceCounted(false);
      }
      lock.acquire();
    } else if (lock != null) {
      lock.release();
    }
  }
}
