package com.melrizo.player.util.synctime.client;

/** The address of the host that sync play keeps time with. */
public class Host {
  public final String address;

  public Host(String address) {
    this.address = address;
  }
}
