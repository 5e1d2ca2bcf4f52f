/*
 * Application subclass that runs once per process: onCreate stores it for the static getInstance
 * and creates the settings and shared managers that screens read through its public fields.
 */
package com.melrizo.player;

import android.app.Application;

import app.ErrorConsumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import playback.AppStateTracker;
import remote.RemoteMonitor;
import store.AppSettings;
import syncplay.SyncPlayManager;

/**
 * The player process: holds the settings and the managers shared by every screen.
 */
public class App extends Application {
  private static App instance;

  public AppSettings settings;
  public SyncPlayManager syncPlayManager;
  public AppStateTracker appStateTracker;
  public RemoteMonitor remoteMonitor;
  public AppStatus appStatus;

  public static App getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // Installed before the managers are created, so any undeliverable Rx error from them is logged
    // by ErrorConsumer instead of going to RxJava's default handler.
    RxJavaPlugins.setErrorHandler(new ErrorConsumer());
    settings = new AppSettings(this);
    syncPlayManager = new SyncPlayManager();
    appStateTracker = new AppStateTracker();
    remoteMonitor = new RemoteMonitor();
    appStatus = new AppStatus();
  }
}
