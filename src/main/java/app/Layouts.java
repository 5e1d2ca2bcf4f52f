package app;

import com.melrizo.player.R;

/**
 * Ids of the layout resources.
 */
public final class Layouts {
  public static final int slide_advanced_web = R.layout.slide_advanced_web;
  public static final int slide_youtube_web = R.layout.slide_youtube_web;
  public static final int slide_remote_video = R.layout.slide_remote_video;
  public static final int video_view = R.layout.video_view;
  public static final int video_view_detachable = R.layout.video_view_detachable;

  private Layouts() {
  }
}
