// Stand-in for Firebase Crashlytics (not served here): records the exception in the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(Throwable error) {
    Log.e("Crashlytics", "recorded", error);
  }
}
