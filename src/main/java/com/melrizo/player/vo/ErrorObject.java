/*
 * Immutable error screen description, built only through the static factories since the
 * constructor is private; each factory fixes the type and leaves unused fields null or zero.
 */
package com.melrizo.player.vo;

/**
 * The error screen model.
 */
public class ErrorObject {
  public static final int TYPE_TEXT = 0, TYPE_IMAGE = 1, TYPE_NETWORK = 2, TYPE_ADMIN = 3;

  public final int type;
  public final String message;
  public final int imageRes;
  public final int backgroundRes;
  /**
   * Set only by createAdminConnected; every other factory passes 0.
   */
  public final int state;

  private ErrorObject(int type, String message, int imageRes, int backgroundRes, int state) {
    this.type = type;
    this.message = message;
    this.imageRes = imageRes;
    this.backgroundRes = backgroundRes;
    this.state = state;
  }

  public static ErrorObject createAdminConnected(int state) {
    return new ErrorObject(TYPE_ADMIN, null, 0, 0, state);
  }

  public static ErrorObject createTextType(String message) {
    return new ErrorObject(TYPE_TEXT, message, 0, 0, 0);
  }

  /**
   * Both arguments are resource ids; message stays null.
   */
  public static ErrorObject createImageType(int imageRes, int backgroundRes) {
    return new ErrorObject(TYPE_IMAGE, null, imageRes, backgroundRes, 0);
  }

  public static ErrorObject createNetworkType() {
    return new ErrorObject(TYPE_NETWORK, null, 0, 0, 0);
  }
}
