/*
 * Gives access to the shared Rx schedulers through static methods, and keeps a concurrent map from
 * each session id to the device that session shows.
 */
package remote;

import com.melrizo.player.vo.Device;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's Rx schedulers, and the device each view-model session is showing. */
public class RemoteMonitor {
  public final Map<String, Device> sessions = new ConcurrentHashMap<>();

  public static Scheduler io() {
    return Schedulers.io();
  }

  public static Scheduler mainThread() {
    return AndroidSchedulers.mainThread();
  }

  /**
   * Registering an id again replaces its device; ConcurrentHashMap rejects null keys and values.
   */
  public void register(String sessionId, Device device) {
    sessions.put(sessionId, device);
  }

  public void unregister(String sessionId) {
    sessions.remove(sessionId);
  }
}
