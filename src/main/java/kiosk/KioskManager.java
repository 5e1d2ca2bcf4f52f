package kiosk;

import com.melrizo.player.vo.Device;

import display.MirrorManager;

import rules.KioskRules;

import source.DataSource;

/**
 * Applies the kiosk rules for a paired device: as device owner through the device policy, and in
 * any case keeps the app in front (again each time the screen is ready). stop undoes it.
 */
public class KioskManager implements MirrorManager.Listener {
  private final KioskPolicy policy;
  private final KioskRules rules;
  private final KioskAppLauncher launcher;
  private final MirrorManager mirrorManager;
  private boolean running;

  public KioskManager(DataSource dataSource, KioskPolicy policy, KioskRules rules,
      KioskAppLauncher launcher, MirrorManager mirrorManager) {
    this.policy = policy;
    this.rules = rules;
    this.launcher = launcher;
    this.mirrorManager = mirrorManager;
  }

  /** The rules read the device through their provider, which gives this same device. */
  public void apply(Device device) {
    if (!rules.isActive()) {
      stop();
      return;
    }
    boolean owner = policy.isDeviceOwner();
    if (owner) {
      rules.apply(policy, true);
    }
    if (!running) {
      running = true;
      mirrorManager.addListener(this);
      launcher.launch(owner);
    }
  }

  @Override
  public void onScreenReady() {
    launcher.launch(policy.isDeviceOwner());
  }

  public void stop() {
    if (!running) {
      return;
    }
    running = false;
    mirrorManager.removeListener(this);
    if (policy.isDeviceOwner()) {
      rules.apply(policy, false);
    }
  }
}
