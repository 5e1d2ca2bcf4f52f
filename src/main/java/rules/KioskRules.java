package rules;

import com.melrizo.player.vo.Device;

import kiosk.KioskPolicy;

import source.DataSource;

/**
 * The kiosk rules (apps, lock, settings). Kiosk is on while the current device, read through the
 * provider at call time, is paired.
 */
public class KioskRules {
  private final DeviceProvider deviceProvider;
  private final AppRule appRule;
  private final LockRule lockRule;
  private final SettingsRule settingsRule;

  public KioskRules(DataSource dataSource, DeviceProvider deviceProvider, AppRule appRule,
      LockRule lockRule, SettingsRule settingsRule) {
    this.deviceProvider = deviceProvider;
    this.appRule = appRule;
    this.lockRule = lockRule;
    this.settingsRule = settingsRule;
  }

  public boolean isActive() {
    Device device = deviceProvider.get();
    return device != null && device.paired;
  }

  /** Turns every rule on or off; needs the app to be device owner. */
  public void apply(KioskPolicy policy, boolean on) {
    appRule.apply(policy, on);
    lockRule.apply(policy, on);
    settingsRule.apply(policy, on);
  }
}
