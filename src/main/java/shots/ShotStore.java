/*
 * Stores one PNG shot per slide and zone size in a "shots" folder under the app's files. The
 * width, height, dHash and capture time live in the file name, so listing the folder is the whole
 * index. get hands out one shared store per files folder. find and save both go through nearest,
 * which scans the slide's files, and save writes the new file before it deletes the one it
 * replaces. The static helpers turn a capture time into caption text.
 */
package shots;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Dashboard shots in the app's files, one per label and zone: key_WxH_dHash_capturedAt.png. */
public class ShotStore {
  private static ShotStore instance;

  /** A stored shot. */
  public static class Shot {
    /**
     * Null until find reads the file into it; nearest and save leave it unset.
     */
    public byte[] image;
    public final long capturedAt;
    private final File file;
    private final int width;
    private final int height;
    private final long hash;

    /**
     * parts comes from list as key, width, height, hex hash and capture time. The hash is read
     * unsigned because Long.toHexString writes a negative hash as unsigned hex digits.
     */
    private Shot(File file, String[] parts) {
      this.file = file;
      this.width = Integer.parseInt(parts[1]);
      this.height = Integer.parseInt(parts[2]);
      this.hash = Long.parseUnsignedLong(parts[3], 16);
      this.capturedAt = Long.parseLong(parts[4]);
    }
  }

  private final File dir;

  private ShotStore(File dir) {
    this.dir = dir;
  }

  public static synchronized ShotStore get(Context context) {
    if (context == null) return null;
    File dir = new File(context.getFilesDir(), "shots");
    if (instance == null || !instance.dir.equals(dir)) instance = new ShotStore(dir);
    return instance;
  }

  /** The shot of this zone size, else the nearest in aspect. */
  public synchronized Shot find(String slideId, int zoneW, int zoneH) {
    Shot best = nearest(slideId, zoneW, zoneH);
    if (best == null) return null;
    try {
      // The whole file is read into memory, and a read error comes out as UncheckedIOException.
      best.image = Files.toByteArray(best.file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return best;
  }

  private Shot nearest(String slideId, int zoneW, int zoneH) {
    double aspect = (double) zoneW / zoneH;
    Shot best = null;
    for (Shot shot : list(slideId)) {
      // An exact size wins at once; otherwise the smallest aspect gap wins, and ties keep the file
      // listed first. E.g. with shots of 100x200 (0.5) and 300x100 (3.0), a 500x200 zone (2.5)
      // gets the 300x100 one.
      if (shot.width == zoneW && shot.height == zoneH) return shot;
      if (best == null || distance(shot, aspect) < distance(best, aspect)) best = shot;
    }
    return best;
  }

  /** Replaces the zone's shot; false when its dHash is unchanged. */
  public synchronized boolean save(String slideId, int zoneW, int zoneH, byte[] bytes, long dHash, long capturedAt) {
    Shot old = nearest(slideId, zoneW, zoneH);
    // nearest may return a shot of another size, so only an exact match is compared or replaced.
    if (old != null && (old.width != zoneW || old.height != zoneH)) old = null;
    if (old != null && old.hash == dHash) return false;
    File file = new File(dir, key(slideId) + "_" + zoneW + "x" + zoneH + "_" + Long.toHexString(dHash) + "_" + capturedAt + ".png");
    try {
      // The new file is written before the old one is removed, so a failing write keeps the
      // previous shot.
      dir.mkdirs();
      Files.write(bytes, file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (old != null && !old.file.equals(file)) old.file.delete();
    return true;
  }

  /** "just now", "N min ago", "N h ago" or "N d ago"; null without a capture time. */
  public static String formatAge(long capturedAt, long now) {
    if (capturedAt <= 0) return null;
    // A capture time after now counts as a zero gap, giving "just now". E.g. 1439 minutes gives
    // 1439 / 60 = "23 h ago".
    long minutes = Math.max(0, now - capturedAt) / DateUtils.MINUTE_IN_MILLIS;
    if (minutes < 1) return "just now";
    if (minutes < 60) return minutes + " min ago";
    if (minutes < 1440) return minutes / 60 + " h ago";
    return minutes / 1440 + " d ago";
  }

  /** For a caption that stays up: the clock time ("at 14:05") within a day, else formatAge. */
  public static String formatStaleAge(long capturedAt, long now) {
    if (capturedAt <= 0) return null;
    // %tR is the 24-hour "HH:MM" of the capture time in the default time zone. At 24 hours or more
    // it falls back to formatAge, e.g. "1 d ago".
    return now - capturedAt < DateUtils.DAY_IN_MILLIS ? String.format(Locale.US, "at %tR", capturedAt) : formatAge(capturedAt, now);
  }

  private List<Shot> list(String slideId) {
    List<Shot> shots = new ArrayList<>();
    String prefix = key(slideId) + "_";
    File[] files = dir.listFiles();
    if (files == null) return shots;
    for (File file : files) {
      // Splitting on both '_' and 'x' yields five parts for key_WxH_hash_time, since the key and
      // the hash are hex digits that contain neither separator.
      String[] parts = file.getName().replace(".png", "").split("[_x]");
      if (file.getName().startsWith(prefix) && parts.length == 5) shots.add(new Shot(file, parts));
    }
    return shots;
  }

  private static double distance(Shot shot, double aspect) {
    return Math.abs((double) shot.width / shot.height - aspect);
  }

  private static String key(String slideId) {
    // The first 16 hex digits of the slide id's SHA-256, so any id gives a fixed-length,
    // file-name-safe prefix.
    return Hashing.sha256().hashString(slideId, StandardCharsets.UTF_8).toString().substring(0, 16);
  }
}
