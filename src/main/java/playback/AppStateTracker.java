package playback;

import com.melrizo.player.vo.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app-wide current device; refresh asks every listening session to refresh its status. */
public class AppStateTracker {
  /** Told to refresh what it shows for the current device. */
  public interface Listener {
    void onStatusRefresh();
  }

  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private Device device;

  public void setDevice(Device device) {
    this.device = device;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /** Does nothing until a device is known. */
  public void refresh() {
    if (device != null) {
      for (Listener l : listeners) {
        l.onStatusRefresh();
      }
    }
  }
}
