package secondary;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.PlayerData;

import content.ContentSource;

import java.util.Objects;

/**
 * Fallback content after local content: the secondary slides the server gives the device. When
 * they change, the listener is asked to refresh, so the content is chosen again.
 */
public class SecondaryContentSource implements ContentSource {
  private final Listener listener;
  private Device device;

  public SecondaryContentSource(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void setDevice(Device device) {
    boolean changed = this.device != null
        && !Objects.equals(this.device.secondarySlides, device.secondarySlides);
    this.device = device;
    if (changed) {
      listener.onRefresh();
    }
  }

  @Override
  public PlayerData getPlayerData() {
    return device == null || device.secondarySlides == null || device.secondarySlides.isEmpty()
        ? null : PlayerData.fromJson(device.secondarySlides);
  }

  @Override
  public void stop() {
    device = null;
  }
}
