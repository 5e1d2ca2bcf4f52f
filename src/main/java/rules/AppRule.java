package rules;

import kiosk.KioskPolicy;

/** Kiosk rule for apps: only this app may run in lock task mode while the rule is on. */
public class AppRule {
  public void apply(KioskPolicy policy, boolean on) {
    policy.dpm.setLockTaskPackages(policy.admin(),
        on ? new String[] {policy.packageName} : new String[0]);
  }
}
