package display;

import android.content.Context;
import android.os.PowerManager;

import com.melrizo.player.vo.Device;

import storage.LocalStore;

/**
 * Keeps the display awake while a paired device plays its content, or while it is online and its
 * content is on the way; lets it sleep otherwise.
 */
public class DisplayController {
  private final PowerManager.WakeLock lock;
  private boolean paired;
  private int playerState;
  private boolean online = true;

  @SuppressWarnings("deprecation")
  public DisplayController(Context context, LocalStore store) {
    lock = context.getSystemService(PowerManager.class)
        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "player:display");
    lock.setReferenceCounted(false);
  }

  public void update(Device device, int playerState) {
    paired = device != null && device.isPaired();
    this.playerState = playerState;
    apply();
  }

  public void onNetworkChange(boolean connected) {
    online = connected;
    apply();
  }

  public void reset() {
    paired = false;
    apply();
  }

  public void stop() {
    lock.release();
  }

  private void apply() {
    if (paired && (playerState == 0 || online)) {
      lock.acquire();
    } else {
      lock.release();
    }
  }
}
