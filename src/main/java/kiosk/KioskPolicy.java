package kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import source.DataSource;

/** Access to Android's device policy for this app: whether it is device owner, and its admin. */
public class KioskPolicy {
  public final DevicePolicyManager dpm;
  public final String packageName;

  public KioskPolicy(DataSource dataSource) {
    Context context = dataSource.getContext();
    dpm = context.getSystemService(DevicePolicyManager.class);
    packageName = context.getPackageName();
  }

  /** This app's active device admin component, or null. */
  public ComponentName admin() {
    List<ComponentName> admins = dpm.getActiveAdmins();
    if (admins != null) {
      for (ComponentName admin : admins) {
        if (admin.getPackageName().equals(packageName)) {
          return admin;
        }
      }
    }
    return null;
  }

  public boolean isDeviceOwner() {
    return dpm.isDeviceOwnerApp(packageName) && admin() != null;
  }
}
