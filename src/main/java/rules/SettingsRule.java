package rules;

import android.os.UserManager;

import kiosk.KioskPolicy;

/** Kiosk rule for settings: factory reset, safe boot and new users are refused while it is on. */
public class SettingsRule {
  private static final String[] RESTRICTIONS = {UserManager.DISALLOW_FACTORY_RESET,
      UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_ADD_USER};

  public void apply(KioskPolicy policy, boolean on) {
    for (String restriction : RESTRICTIONS) {
      if (on) {
        policy.dpm.addUserRestriction(policy.admin(), restriction);
      } else {
        policy.dpm.clearUserRestriction(policy.admin(), restriction);
      }
    }
  }
}
