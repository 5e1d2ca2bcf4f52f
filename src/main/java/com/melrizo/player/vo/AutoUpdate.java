/*
 * Holds whether automatic updates are off and the check interval in hours, with factories for the
 * off and the default settings.
 */
package com.melrizo.player.vo;

/**
 * Auto-update settings: off, or a check every intervalHours.
 */
public class AutoUpdate {
  public boolean off;
  public int intervalHours = 24;

  public boolean isOff() {
    return off;
  }

  public static AutoUpdate autoUpdateOff() {
    AutoUpdate update = new AutoUpdate();
    update.off = true;
    return update;
  }

  public static AutoUpdate autoUpdateDefault() {
    return new AutoUpdate();
  }
}
