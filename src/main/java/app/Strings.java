package app;

import com.melrizo.player.R;

/**
 * Ids of the string resources.
 */
public final class Strings {
  public static final int networkOnline = R.string.networkOnline;
  public static final int usbConnected = R.string.usbConnected;
  public static final int fetchAuthError = R.string.fetchAuthError;
  public static final int autoPairError = R.string.autoPairError;
  public static final int noNetwork = R.string.noNetwork;
  public static final int uuidCollision = R.string.uuidCollision;
  public static final int deviceAuthError = R.string.deviceAuthError;
  public static final int alreadyLatestVersion = R.string.alreadyLatestVersion;
  public static final int network_error_title = R.string.network_error_title;
  public static final int network_error_message = R.string.network_error_message;
  public static final int playback_error_title = R.string.playback_error_title;
  public static final int playback_error_message = R.string.playback_error_message;

  private Strings() {
  }
}
