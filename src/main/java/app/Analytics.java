/*
 * Turns analytics calls into info lines in the app log: onOffline logs an event named "offline",
 * and the three setters each pass a fixed key to one property formatter.
 */
package app;

import com.melrizo.player.util.AppLog;

/**
 * Records analytics events and user properties in the log.
 */
public class Analytics {
  public void logEvent(String name) {
    AppLog.info("analytics event " + name);
  }

  public void onOffline() {
    logEvent("offline");
  }

  public void setDeviceUuid(String uuid) {
    setProperty("device_uuid", uuid);
  }

  public void setLaunchReason(String reason) {
    setProperty("launch_reason", reason);
  }

  public void setAppStatus(String status) {
    setProperty("app_status", status);
  }

  private void setProperty(String name, String value) {
    // For example, setAppStatus("idle") logs "analytics property app_status=idle".
    AppLog.info("analytics property " + name + "=" + value);
  }
}
