package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.melrizo.player.util.NetworkUtil;

import source.DataSource;

/** Tells its listener whether the device is online each time connectivity changes. */
public class ConnectivityReceiver extends BroadcastReceiver {
  /** Receives the connected state after a connectivity broadcast. */
  public interface Listener {
    void onNetworkChange(boolean connected);
  }

  private final Listener listener;

  public ConnectivityReceiver(DataSource dataSource, Listener listener) {
    this.listener = listener;
  }

  public void register(Context context) {
    context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  public void unregister(Context context) {
    context.unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    listener.onNetworkChange(NetworkUtil.isConnected());
  }
}
