package app;

import com.melrizo.player.R;

/**
 * Ids of the drawable resources.
 */
public final class Drawables {
  public static final int noNetworkImage = R.drawable.no_network_image;
  public static final int noNetworkBackground = R.drawable.no_network_background;

  private Drawables() {
  }
}
