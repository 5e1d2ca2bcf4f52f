package screen;

import androidx.databinding.ObservableFloat;

import com.melrizo.player.util.ComManager;
import com.melrizo.player.vo.Device;

import playback.PlaylistPreloader;

/** Sets progress to the share of the bound device's preload media already in the cache. */
public class DisplayStatus {
  private final ObservableFloat progress;
  private Device device;

  public DisplayStatus(ScreenController screen, ComManager comManager, ObservableFloat progress,
      boolean requiresPairing) {
    this.progress = progress;
  }

  public void update(Device device, boolean networkConnected) {
    this.device = device;
    refresh();
  }

  public void refresh() {
    if (device != null) {
      progress.set(PlaylistPreloader.cachedShare(device.preloadPlaylist));
    }
  }
}
