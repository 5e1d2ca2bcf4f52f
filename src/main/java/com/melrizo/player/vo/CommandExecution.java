package com.melrizo.player.vo;

/**
 * Results sent back for a remote command.
 */
public class CommandExecution {
  public static final String RESPONSE_OK = "OK";
  public static final String RESPONSE_ERROR = "ERROR";
}
