/*
 * Tells every registered listener when the screen becomes usable: when the default display
 * switches into STATE_ON and when any new display is added. start registers for display events on
 * the main thread and checks the default display at once. screenOn remembers the last state seen,
 * so the default display notifies only on an off-to-on change. stop unregisters.
 */
package display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the displays while started and tells its listeners the screen is ready when the default
 * display turns on (or is on at start) and when a display to mirror to is added.
 */
public class MirrorManager implements DisplayManager.DisplayListener {
  public interface Listener {
    void onScreenReady();
  }

  private final DisplayManager displayManager;
  /**
   * CopyOnWriteArrayList lets a listener remove itself during notifyReady without disturbing the
   * loop.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private boolean started;
  private boolean screenOn;

  public MirrorManager(Context context) {
    displayManager = context.getSystemService(DisplayManager.class);
  }

  public void addListener(Listener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public void start() {
    if (started) {
      return;
    }
    started = true;
    // Reset so that a display that is already on at start counts as a fresh change and notifies.
    screenOn = false;
    displayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
    onDisplayChanged(Display.DEFAULT_DISPLAY);
  }

  public void stop() {
    if (started) {
      started = false;
      displayManager.unregisterDisplayListener(this);
    }
  }

  @Override
  public void onDisplayAdded(int displayId) {
    notifyReady();
  }

  @Override
  public void onDisplayRemoved(int displayId) {
  }

  @Override
  public void onDisplayChanged(int displayId) {
    if (displayId != Display.DEFAULT_DISPLAY) {
      return;
    }
    Display display = displayManager.getDisplay(displayId);
    // A missing display counts as off.
    boolean on = display != null && display.getState() == Display.STATE_ON;
    if (on && !screenOn) {
      notifyReady();
    }
    screenOn = on;
  }

  private void notifyReady() {
    for (Listener listener : listeners) {
      listener.onScreenReady();
    }
  }
}
