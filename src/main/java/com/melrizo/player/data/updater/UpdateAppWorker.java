package com.melrizo.player.data.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.AppUpdater;
import com.melrizo.player.vo.AutoUpdate;

import io.reactivex.rxjava3.schedulers.Schedulers;
import store.AppSettings;
import version.VersionChecker;

/**
 * The periodic app-update check: an AlarmManager alarm that fires this receiver, which starts the
 * update when the server has a newer version.
 */
public class UpdateAppWorker extends BroadcastReceiver {
  /** The version this build reports (the one MainViewModel checks with). */
  public static final String VERSION = "5.19.43";

  /** Replaces any earlier schedule; an AutoUpdate that is off only cancels. */
  public static void schedule(Context context, AutoUpdate update) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    PendingIntent check = PendingIntent.getBroadcast(context, 0,
        new Intent(context, UpdateAppWorker.class), PendingIntent.FLAG_IMMUTABLE);
    alarms.cancel(check);
    if (!update.isOff()) {
      long every = update.intervalHours * AlarmManager.INTERVAL_HOUR;
      alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
          SystemClock.elapsedRealtime() + every, every, check);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    PendingResult pending = goAsync();
    new VersionChecker(new RequestProxy(new AppSettings(context)))
        .getLatestVersion(context, VERSION)
        .subscribeOn(Schedulers.io())
        .doFinally(pending::finish)
        .subscribe(latest -> AppUpdater.handleLatestVersion(context, latest), error -> { });
  }
}
