/*
 * Reads and writes the player's settings in the private "app_settings" SharedPreferences file, and
 * each getter supplies its own default when the key is absent. Flags, the encoded value, the slide
 * duration, the API timeout and the sync-play group and offset all come from there. The two server
 * addresses fall back to string resources, and the volume is read live from the AudioManager
 * rather than stored. Setters use apply, so a read right after a write already sees the new value.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.melrizo.player.R;

import syncplay.SyncPlayConfig;

/**
 * App settings in SharedPreferences: modes, display flags, the encoded device label, timings,
 * sync-play config and the server addresses (defaults from res/values/settings.xml).
 */
public class AppSettings {
  /**
   * Needed for the string-resource defaults and the AudioManager lookup.
   */
  private final Context context;
  private final SharedPreferences prefs;

  public AppSettings(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
  }

  /**
   * def is used only when the key was never written.
   */
  private boolean flag(String key, boolean def) {
    return prefs.getBoolean(key, def);
  }

  private void put(String key, boolean value) {
    prefs.edit().putBoolean(key, value).apply();
  }

  private void put(String key, int value) {
    prefs.edit().putInt(key, value).apply();
  }

  private void put(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }

  /**
   * Defaults differ by flag: downloadingStatus, usbToast and embedPlayer start true, and the rest
   * start false.
   */
  public boolean isStandalone() { return flag("standalone", false); }
  public boolean isOfflineIndicatorEnabled() { return flag("offlineIndicator", false); }
  public void setOfflineIndicatorEnabled(boolean on) { put("offlineIndicator", on); }
  public boolean isDownloadingStatusShown() { return flag("downloadingStatus", true); }
  public void setDownloadingStatusShown(boolean on) { put("downloadingStatus", on); }
  public boolean isUsbToastEnabled() { return flag("usbToast", true); }
  public void setDeviceLoaded(boolean loaded) { put("deviceLoaded", loaded); }
  public boolean isKioskMode() { return flag("kioskMode", false); }
  public boolean isAutoTouch() { return flag("autoTouch", false); }
  public boolean isDebugMode() { return flag("debugMode", false); }
  public boolean requiresUserGesture() { return flag("userGesture", false); }
  public boolean isEmbedPlayerEnabled() { return flag("embedPlayer", true); }
  public boolean isGestureRequired() { return flag("gestureRequired", false); }
  public boolean isAutoTapEnabled() { return flag("autoTap", false); }

  /**
   * Empty string until a value is set.
   */
  public String getEncodedValue() { return prefs.getString("encodedValue", ""); }
  public void setEncodedValue(String value) { put("encodedValue", value); }

  /** Slide duration in seconds. */
  public int getSlideDuration() { return prefs.getInt("slideDuration", 10); }
  public void setSlideDuration(int seconds) { put("slideDuration", seconds); }

  /** API timeout in seconds. */
  public int getApiTimeout() { return prefs.getInt("apiTimeout", 30); }
  public void setApiTimeout(int seconds) { put("apiTimeout", seconds); }

  /** The media volume of the device. */
  public int getVolume() {
    // The current STREAM_MUSIC volume on the device's own scale, not a saved value.
    return context.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  public SyncPlayConfig getSyncPlayConfig() {
    // Builds a new SyncPlayConfig on each call, with group "" and offset 0 by default.
    return new SyncPlayConfig(prefs.getString("syncGroup", ""), prefs.getInt("syncOffsetMs", 0));
  }

  public String getApiBaseUrl() {
    // A stored address wins, and the resource is only the fallback.
    return prefs.getString("apiBaseUrl", context.getString(R.string.default_api_base_url));
  }

  public void setApiBaseUrl(String url) { put("apiBaseUrl", url); }

  public String getVimeoResolveUrl() {
    return prefs.getString("vimeoResolveUrl", context.getString(R.string.default_vimeo_resolve_url));
  }

  public void setVimeoResolveUrl(String url) { put("vimeoResolveUrl", url); }
}
