/*
 * Builds the APK address from the API base URL and the version, then asks the system to open it as
 * a package archive.
 */
package com.melrizo.player.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import store.AppSettings;

/**
 * Starts the update to a newer version through Android's package installer.
 */
public class AppUpdater {
  public static void handleLatestVersion(Context context, String latest) {
    // For example, base URL B and latest "5.20.0" give B + "apk/5.20.0.apk".
    Uri apk = Uri.parse(new AppSettings(context).getApiBaseUrl() + "apk/" + latest + ".apk");
    // NEW_TASK is needed because the caller's context may not be an activity, such as the update
    // receiver's context.
    context.startActivity(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(apk, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
