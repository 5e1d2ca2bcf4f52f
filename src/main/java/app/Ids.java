package app;

import com.melrizo.player.R;

/**
 * Ids of the views that the slides look up.
 */
public final class Ids {
  public static final int error_container = R.id.error_container;
  public static final int error_text = R.id.error_text;

  private Ids() {
  }
}
