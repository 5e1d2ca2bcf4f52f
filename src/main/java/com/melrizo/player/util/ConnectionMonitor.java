package com.melrizo.player.util;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import remote.RemoteMonitor;

import store.AppSettings;

/**
 * While it has listeners, checks every few seconds whether the management server answers and
 * tells them each change from the first state seen: state 1 answers, 0 does not.
 */
public class ConnectionMonitor {
  /** Receives the server's reachability. */
  public interface Listener {
    void onAdminConnectionChange(int state);
  }

  private final AppSettings settings;
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private Disposable checks;

  public ConnectionMonitor(AppSettings settings) {
    this.settings = settings;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
    if (checks == null) {
      checks = Observable.interval(0, 5, TimeUnit.SECONDS, RemoteMonitor.io())
          .map(tick -> check())
          .distinctUntilChanged()
          .skip(1)
          .observeOn(RemoteMonitor.mainThread())
          .subscribe(state -> {
            for (Listener l : listeners) {
              l.onAdminConnectionChange(state);
            }
          });
    }
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
    if (listeners.isEmpty() && checks != null) {
      checks.dispose();
      checks = null;
    }
  }

  /** Any HTTP answer from the API base URL counts as reachable. */
  private int check() {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(settings.getApiBaseUrl()).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.getResponseCode();
      connection.disconnect();
      return 1;
    } catch (IOException e) {
      return 0;
    }
  }
}
