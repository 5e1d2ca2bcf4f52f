package com.melrizo.player.vo;

import java.util.ArrayList;

/**
 * The content shown in standalone mode: no server slides.
 */
public class DisplayStandaloneData extends PlayerData {
  public DisplayStandaloneData() {
    super(new ArrayList<>());
  }
}
