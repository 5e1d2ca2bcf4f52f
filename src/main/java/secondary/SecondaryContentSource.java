package secondary;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.PlayerData;

import content.ContentSource;

/**
 * Fallback content after local content. The server's device carries no secondary content, so
 * this source never has any.
 */
public class SecondaryContentSource implements ContentSource {
  private Device device;

  public SecondaryContentSource(Listener listener) {
  }

  @Override
  public void setDevice(Device device) {
    this.device = device;
  }

  @Override
  public PlayerData getPlayerData() {
    return null;
  }

  @Override
  public void stop() {
    device = null;
  }
}
