package content;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.PlayerData;

/** Content that is shown instead of the device's assignment while it has some. */
public interface ContentSource {
  /** Told when the source's content appears or changes, or goes away. */
  interface Listener {
    void onPlayerData(PlayerData playerData);

    void onRefresh();
  }

  /** Starts following the content for this device. */
  void setDevice(Device device);

  /** The content to show, or null. */
  PlayerData getPlayerData();

  void stop();
}
