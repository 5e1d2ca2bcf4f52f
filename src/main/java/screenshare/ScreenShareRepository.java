package screenshare;

import android.content.Context;
import android.content.SharedPreferences;

/** The stored screenshare config (preferences file "screenshare", key "baseUrl"). */
public class ScreenShareRepository {
  private final SharedPreferences prefs;

  public ScreenShareRepository(Context context) {
    prefs = context.getSharedPreferences("screenshare", Context.MODE_PRIVATE);
  }

  /** The config, or null when no base URL is stored. */
  public ScreenShareConfig getConfig() {
    String baseUrl = prefs.getString("baseUrl", null);
    if (baseUrl == null) {
      return null;
    }
    ScreenShareConfig config = new ScreenShareConfig();
    config.baseUrl = baseUrl;
    return config;
  }
}
