package player;

import android.content.Context;

import app.Analytics;

import com.melrizo.player.vo.Device;

import screen.ScreenController;

import source.DataSource;

/**
 * Reports the player's session to analytics: its start and stop, and the player events of a bound
 * device.
 */
public class PlayerController {
  private final Analytics analytics;
  private Device device;
  private boolean started;

  public PlayerController(Context context, Analytics analytics, DataSource dataSource,
      ScreenController screenController) {
    this.analytics = analytics;
  }

  public void setDevice(Device device) {
    this.device = device;
  }

  public void start() {
    if (!started) {
      started = true;
      analytics.logEvent("player_start");
    }
  }

  public void stop() {
    if (started) {
      started = false;
      analytics.logEvent("player_stop");
    }
  }

  /** Logged only while started and once a device is bound. */
  public void onEvent(String event) {
    if (started && device != null) {
      analytics.logEvent(event);
    }
  }
}
