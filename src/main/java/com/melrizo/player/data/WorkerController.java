package com.melrizo.player.data;

import androidx.databinding.ObservableBoolean;

import com.melrizo.player.util.AppLog;
import com.melrizo.player.util.AppUtils;
import com.melrizo.player.vo.Command;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;

import command.CommandRepository;

import control.RemoteControl;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import remote.RemoteMonitor;

import screen.ScreenController;

import screenshare.ScreenShareRepository;

import source.DataSource;

import storage.LocalStore;

import store.AppSettings;

/**
 * The device loop: every refresh interval it fetches the device and stores it (which binds it),
 * updates the paired state, runs the device's pending remote commands and tells its listener.
 */
public class WorkerController {
  /** Told after each sync, on the main thread; also receives the remote commands. */
  public interface Listener extends RemoteControl.Listener {
    void onDisplayRefresh();

    /** The sync went from failing to working or back. */
    void onStatusRefresh();
  }

  /** What the loop works with. */
  public static class WorkInfo {
    public final String uuid;
    public final boolean syncEnabled;
    public final int syncDelay;
    public final int slideDuration;
    public final int apiTimeout;
    public final ObservableBoolean pairedState;

    public WorkInfo(String uuid, boolean syncEnabled, int syncDelay, int slideDuration,
        int apiTimeout, ObservableBoolean pairedState) {
      this.uuid = uuid;
      this.syncEnabled = syncEnabled;
      this.syncDelay = syncDelay;
      this.slideDuration = slideDuration;
      this.apiTimeout = apiTimeout;
      this.pairedState = pairedState;
    }
  }

  private final String sessionId;
  private final CommandRepository commands;
  private final RequestProxy proxy;
  private final LocalStore prefs;
  private final Listener listener;
  private final RemoteControl remoteControl;
  private WorkInfo info;
  private int interval;
  private Disposable loop;
  /** 0 not synced yet, 1 the last sync worked, 2 it failed. */
  private int syncState;
  private String syncDetails = "";

  public WorkerController(String sessionId, CommandRepository commands, RequestProxy proxy,
      LocalStore prefs, DataSource dataSource, ScreenController screen,
      ScreenShareRepository screenShare, AppSettings settings, Listener listener) {
    this.sessionId = sessionId;
    this.commands = commands;
    this.proxy = proxy;
    this.prefs = prefs;
    this.listener = listener;
    remoteControl = new RemoteControl(listener);
  }

  /** (Re)starts the loop with the given work, syncing at once. */
  public void start(WorkInfo work) {
    info = work;
    interval = Math.max(1, work.syncDelay);
    run();
  }

  public void recover(WorkInfo work) {
    if (loop == null) {
      start(work);
    }
  }

  /** Stops the loop and forgets its work. */
  public void cancel() {
    dispose();
    info = null;
  }

  public void onStart() {
    if (info != null && loop == null) {
      run();
    }
  }

  public void onStop() {
    dispose();
  }

  /** Takes the refresh interval that the config gives the stored device. */
  public void applyConfig(DeviceConfig config) {
    int seconds = Math.max(1, AppUtils.getRefreshInterval(prefs.getDevice(),
        config.convertToAppConfig()));
    if (seconds != interval) {
      interval = seconds;
      if (loop != null) {
        run();
      }
    }
  }

  public int getSyncState() {
    return syncState;
  }

  public String getSyncDetails() {
    return syncDetails;
  }

  private void run() {
    dispose();
    WorkInfo work = info;
    loop = Observable.interval(0, interval, TimeUnit.SECONDS, RemoteMonitor.io())
        .concatMapSingle(tick -> sync(work))
        .observeOn(RemoteMonitor.mainThread())
        .subscribe(Runnable::run, e -> AppLog.info("WorkerController::loop " + e));
  }

  private void dispose() {
    if (loop != null) {
      loop.dispose();
      loop = null;
    }
  }

  /**
   * One sync on the io thread; its outcome is handled on the main thread. Each server call gives
   * up after the work's API timeout in seconds.
   */
  private Single<Runnable> sync(WorkInfo work) {
    return proxy.getDevice(work.uuid)
        .timeout(work.apiTimeout, TimeUnit.SECONDS, RemoteMonitor.io())
        .flatMap(rest -> prefs.saveDevice(rest.convertToDevice()))
        .flatMap(device -> commands.getCommands(work.uuid)
            .timeout(work.apiTimeout, TimeUnit.SECONDS, RemoteMonitor.io())
            .map(list -> (Runnable) () -> onSynced(work, device, list)))
        .onErrorReturn(error -> () -> onSyncResult(2, error.toString()));
  }

  private void onSynced(WorkInfo work, Device device, List<Command> list) {
    work.pairedState.set(device.isPaired());
    for (Command command : list) {
      remoteControl.execute(command,
          result -> commands.sendResult(work.uuid, command._id, result));
    }
    onSyncResult(1, "ok");
    listener.onDisplayRefresh();
  }

  private void onSyncResult(int state, String details) {
    int old = syncState;
    syncState = state;
    syncDetails = new Date() + " " + details;
    if (state == 2) {
      AppLog.info("WorkerController::sync " + sessionId + " " + details);
    }
    if (old != 0 && old != state) {
      listener.onStatusRefresh();
    }
  }
}
