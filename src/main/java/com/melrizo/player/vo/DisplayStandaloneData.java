package com.melrizo.player.vo;

import com.melrizo.player.App;
import com.melrizo.player.util.LocalContentStore;
import com.melrizo.player.view.slide.data.SlideData;

import java.util.ArrayList;

/**
 * The content shown in standalone mode: no server slides, only the slides stored on the device.
 */
public class DisplayStandaloneData extends PlayerData {
  public DisplayStandaloneData() {
    super(stored(new LocalContentStore(App.getInstance()).load()));
  }

  private static ArrayList<SlideData> stored(PlayerData data) {
    return data != null ? data.slides : new ArrayList<>();
  }
}
