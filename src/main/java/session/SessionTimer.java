package session;

import android.os.SystemClock;

/** When the current session started (elapsed realtime, ms); reset starts a new one. */
public class SessionTimer {
  public long startedAt = SystemClock.elapsedRealtime();

  public void reset() {
    startedAt = SystemClock.elapsedRealtime();
  }
}
