/*
 * Serves player data loaded from the local store. Once setDevice has been called, it watches the
 * store's SharedPreferences so that any key change reloads the data. A reload that finds data is
 * pushed to the listener; a null load asks the listener to refresh instead.
 */
package local;

import android.content.SharedPreferences;

import com.melrizo.player.util.LocalContentStore;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.PlayerData;

import content.ContentSource;

/** Content stored on the device itself; tells its listener when the stored content changes. */
public class LocalContentSource implements ContentSource {
  private final LocalContentStore store;
  private final Listener listener;
  private final SharedPreferences.OnSharedPreferenceChangeListener watcher;
  private boolean watching;

  public LocalContentSource(LocalContentStore store, Listener listener) {
    this.store = store;
    this.listener = listener;
    watcher = (prefs, key) -> onStoreChanged();
  }

  @Override
  public void setDevice(Device device) {
    // watching keeps repeated setDevice calls from registering the same watcher twice.
    if (!watching) {
      store.prefs.registerOnSharedPreferenceChangeListener(watcher);
      watching = true;
    }
  }

  @Override
  public PlayerData getPlayerData() {
    return store.load();
  }

  @Override
  public void stop() {
    store.prefs.unregisterOnSharedPreferenceChangeListener(watcher);
    watching = false;
  }

  private void onStoreChanged() {
    PlayerData data = store.load();
    if (data != null) {
      listener.onPlayerData(data);
    } else {
      listener.onRefresh();
    }
  }
}
