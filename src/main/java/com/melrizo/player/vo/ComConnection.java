package com.melrizo.player.vo;

/**
 * The remote command a COM command arrived with.
 */
public class ComConnection {
  public final String commandId;

  public ComConnection(String commandId) {
    this.commandId = commandId;
  }
}
