package com.melrizo.player.data;

/**
 * The server reports that this device's UUID belongs to another device.
 */
public class UuidCollisionExhaustedException extends Exception {
  public UuidCollisionExhaustedException(Throwable cause) {
    super(cause);
  }
}
