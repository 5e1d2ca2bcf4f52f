package app;

import com.melrizo.player.R;

/**
 * Build flags: ids of the bool resources.
 */
public final class Bools {
  public static final int requiresPairing = R.bool.requiresPairing;
  public static final int imageError = R.bool.imageError;
  public static final int textError = R.bool.textError;
  public static final int screenshare = R.bool.screenshare;
  public static final int esperEnabled = R.bool.esperEnabled;
  public static final int persistUuid = R.bool.persistUuid;
  public static final int showAutoPairingUrl = R.bool.showAutoPairingUrl;

  private Bools() {
  }
}
