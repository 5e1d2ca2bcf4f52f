package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import source.DataSource;

/**
 * Screen on/off and power or USB plug broadcasts. Plug status is 1 when plugged, 0 when not; the
 * device status is the power source: 3 USB, 1 another source, 0 none.
 */
public class PowerReceiver extends BroadcastReceiver {
  /** The USB state broadcast (a hidden UsbManager constant) with its "connected" extra. */
  static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

  /** Receives screen and plug changes. */
  public interface Listener {
    void onScreenStateChanged(boolean on);

    void onDeviceStatus(int plugStatus, int deviceStatus);
  }

  private final Listener listener;

  public PowerReceiver(DataSource dataSource, Listener listener) {
    this.listener = listener;
  }

  public void register(Context context) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_POWER_CONNECTED);
    filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    filter.addAction(ACTION_USB_STATE);
    context.registerReceiver(this, filter);
  }

  public void unregister(Context context) {
    context.unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = String.valueOf(intent.getAction());
    switch (action) {
      case Intent.ACTION_SCREEN_ON:
      case Intent.ACTION_SCREEN_OFF:
        listener.onScreenStateChanged(Intent.ACTION_SCREEN_ON.equals(action));
        break;
      case ACTION_USB_STATE:
        boolean connected = intent.getBooleanExtra("connected", false);
        listener.onDeviceStatus(connected ? 1 : 0, connected ? 3 : 0);
        break;
      default:
        Intent battery = context.registerReceiver(null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int source = plugged == BatteryManager.BATTERY_PLUGGED_USB ? 3 : plugged == 0 ? 0 : 1;
        listener.onDeviceStatus(Intent.ACTION_POWER_CONNECTED.equals(action) ? 1 : 0, source);
    }
  }
}
