package vimeo;

import com.melrizo.player.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the resolve service named in the settings for the direct video URL of a Vimeo page.
 */
public class VimeoResolver {
  private final String pageUrl;

  public VimeoResolver(String pageUrl) {
    this.pageUrl = pageUrl;
  }

  /** Blocking. The "url" of the service's JSON answer, or null when it cannot be had. */
  public String resolve() {
    try {
      URL url = new URL(App.getInstance().settings.getVimeoResolveUrl() + "?url="
          + URLEncoder.encode(pageUrl, StandardCharsets.UTF_8));
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try (InputStream in = connection.getInputStream()) {
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("url", null);
      } finally {
        connection.disconnect();
      }
    } catch (IOException | JSONException e) {
      return null;
    }
  }
}
