package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;

import java.io.Serializable;

/**
 * A dashboard page: its URLs and signing token, the user script with its 2FA settings, host
 * messaging and the viewport it is fitted to.
 */
public class WebSlideData extends SlideData {
  public String id;
  public String url;
  public String playerUrl;
  public String token;
  public String scale;
  public String script;
  public String twoFactorSecret;
  public String autoTouch;
  public Assets assets = new Assets();
  public Size size = new Size();
  public int maxScriptRuns;
  public boolean hostMessaging;
  public boolean fitViewport;
  public boolean signed;
  public boolean lifecycleAware;
  public boolean usePreset;
  public boolean useCustom;
  private boolean deviceBridge;
  private boolean initialScale;
  private boolean player;
  private boolean scalable;

  /** The page sends sensor or COM data through the Android bridge. */
  public boolean usesDeviceBridge() {
    return deviceBridge;
  }

  public boolean useInitialScale() {
    return initialScale;
  }

  /** The page is shown through its player URL. */
  public boolean usesPlayer() {
    return player;
  }

  public boolean isScalable() {
    return scalable;
  }

  /** The key of the page's stored shots and its name in the log. */
  public String label() {
    return id != null ? id : url;
  }

  /** The slide's size; width is a percentage of the screen width. */
  public static class Size implements Serializable {
    public double width;
  }
}
