package syncplay;

import android.media.AudioManager;

import com.melrizo.player.App;
import com.melrizo.player.util.synctime.client.Host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the sync-play sessions (group per session id) and the time host. Listeners hear
 * when a session joins, changes or leaves a group, and the status: synced once a host is set and a
 * session runs, else waiting.
 */
public class SyncPlayManager {
  public static final int STATUS_WAITING = 0;
  public static final int STATUS_SYNCED = 1;

  private final Map<String, SyncPlayConfig> sessions = new HashMap<>();
  private final List<SyncPlayListener> listeners = new CopyOnWriteArrayList<>();
  private Host host;
  private int status = STATUS_WAITING;

  public void setHost(Host host) {
    this.host = host;
    updateStatus();
  }

  public void addListener(SyncPlayListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(SyncPlayListener listener) {
    listeners.remove(listener);
  }

  public void start(String sessionId, SyncPlayConfig config) {
    SyncPlayConfig old = sessions.put(sessionId, config);
    if (old == null || !Objects.equals(old.group, config.group)) {
      groupChanged();
    }
  }

  public void stop(String sessionId) {
    if (sessions.remove(sessionId) != null) {
      groupChanged();
    }
  }

  /** Sets the playback volume while the session runs. */
  public void setVolume(String sessionId, int volume) {
    if (sessions.containsKey(sessionId)) {
      App.getInstance().getSystemService(AudioManager.class)
          .setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
  }

  private void groupChanged() {
    for (SyncPlayListener listener : listeners) {
      listener.onSyncGroupChange();
    }
    updateStatus();
  }

  private void updateStatus() {
    int now = host != null && !sessions.isEmpty() ? STATUS_SYNCED : STATUS_WAITING;
    if (now != status) {
      status = now;
      for (SyncPlayListener listener : listeners) {
        listener.onSyncStatus(status);
      }
    }
  }
}
