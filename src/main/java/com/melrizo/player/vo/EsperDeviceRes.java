package com.melrizo.player.vo;

/**
 * The server's answer to an Esper info update.
 */
public class EsperDeviceRes {
  public String _id;
  public String esperDeviceId;
}
