package rules;

import kiosk.KioskPolicy;

/** Kiosk rule for the lock screen: the keyguard is disabled while the rule is on. */
public class LockRule {
  public void apply(KioskPolicy policy, boolean on) {
    policy.dpm.setKeyguardDisabled(policy.admin(), on);
  }
}
