package playback;

import com.melrizo.player.App;
import com.melrizo.player.vo.Playlists;

import io.reactivex.rxjava3.core.Single;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Downloads each media URL of the playlists into the app's cache (preload folder). */
public class PlaylistPreloader implements PreloadTask {
  private final Playlists playlists;

  public PlaylistPreloader(Playlists playlists) {
    this.playlists = playlists;
  }

  /** Downloads what is not cached yet; false when some media could not be loaded. */
  @Override
  public Single<Boolean> execute() {
    return Single.fromCallable(() -> {
      boolean all = true;
      if (playlists.media != null) {
        for (String url : playlists.media) {
          all &= fileFor(url).exists() || download(url);
        }
      }
      return all;
    });
  }

  /** The cache file of a media URL. */
  public static File fileFor(String url) {
    return new File(App.getInstance().getCacheDir(),
        "preload/" + Integer.toHexString(url.hashCode()));
  }

  /** The share (0..1) of the playlists' media already in the cache; 1 when there is none. */
  public static float cachedShare(Playlists playlists) {
    if (playlists == null || playlists.media == null || playlists.media.isEmpty()) {
      return 1f;
    }
    int cached = 0;
    for (String url : playlists.media) {
      cached += fileFor(url).exists() ? 1 : 0;
    }
    return cached / (float) playlists.media.size();
  }

  private static boolean download(String url) {
    File file = fileFor(url);
    File part = new File(file.getPath() + ".part");
    try {
      file.getParentFile().mkdirs();
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return false;
      }
      try (InputStream in = connection.getInputStream()) {
        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return part.renameTo(file);
    } catch (IOException e) {
      return false;
    }
  }
}
