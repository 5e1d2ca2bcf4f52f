package screen;

import androidx.databinding.ObservableFloat;

import com.melrizo.player.util.ComManager;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.Device;

import source.DataSource;

/**
 * Whether the player can show the device's content: 0 yes, 1 its preload media is still
 * downloading (the status view may keep the page), 2 it is missing and the network is down.
 * Reads the download progress that DisplayStatus sets.
 */
public class PlayerStatusMonitor {
  /** Asked for fresh input on refresh, and told when the status changes. */
  public interface Listener {
    void onPlayerRefresh();

    /** Asks the owner to call update again with its current device and config. */
    void onConfigChanged();
  }

  private final ObservableFloat progress;
  private final Listener listener;
  private int status;

  public PlayerStatusMonitor(DataSource dataSource, ScreenController screen,
      ComManager comManager, ObservableFloat progress, boolean requiresPairing,
      Listener listener) {
    this.progress = progress;
    this.listener = listener;
  }

  /** Content that can show now is refreshed at once, also on the bind path. */
  public void update(Device device, AppConfig config, boolean networkConnected) {
    int old = status;
    status = progress.get() >= 1f ? 0 : networkConnected ? 1 : 2;
    if (old != 0 && status == 0) {
      listener.onPlayerRefresh();
    }
  }

  public void refresh() {
    int old = status;
    listener.onConfigChanged();
    if (status != old && status != 0) {
      listener.onPlayerRefresh();
    }
  }

  public void stop() {
    status = 0;
  }

  public int getStatus() {
    return status;
  }

  public int getPlayerState() {
    return status;
  }

  public String getStatusDetail() {
    int percent = Math.round(progress.get() * 100);
    return status == 0 ? "" : status == 1 ? "Downloading content " + percent + "%"
        : "Waiting for the network to download content (" + percent + "%)";
  }

  public String getStatusSnapshot() {
    return status + " " + getStatusDetail();
  }
}
