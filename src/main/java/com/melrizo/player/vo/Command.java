package com.melrizo.player.vo;

import java.util.List;

/**
 * A remote command queued for the device: "message", "reset", "refresh" or "com".
 */
public class Command {
  public String _id;
  public String type;
  public String message;
  public boolean alert;
  public List<String> args;
}
