/*
 * Starts this app's own launch intent from the given context, and returns without doing anything
 * when the package has no launcher activity.
 */
package kiosk;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/** Brings this app's launcher activity to the front, in lock task mode when asked (API 28+). */
public class KioskAppLauncher {
  private final Context context;

  public KioskAppLauncher(Context app) {
    context = app;
  }

  public void launch(boolean lockTask) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (intent == null) {
      return;
    }
    // NEW_TASK is needed to start from a context that is not an activity; CLEAR_TOP with
    // SINGLE_TOP brings back a running instance instead of stacking another.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    Bundle options = null;
    if (lockTask && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      options = ActivityOptions.makeBasic().setLockTaskEnabled(true).toBundle();
    }
    context.startActivity(intent, options);
  }
}
