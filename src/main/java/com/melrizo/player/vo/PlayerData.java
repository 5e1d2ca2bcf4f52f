package com.melrizo.player.vo;

import com.google.gson.JsonObject;
import com.melrizo.player.view.slide.data.SlideData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The content to play: the slides of an assignment.
 */
public class PlayerData implements Serializable {
  public final ArrayList<SlideData> slides;

  public PlayerData(ArrayList<SlideData> slides) {
    this.slides = slides;
  }

  /**
   * Slides of an unknown type are dropped.
   */
  public static PlayerData fromJson(List<JsonObject> json) {
    ArrayList<SlideData> slides = new ArrayList<>();
    for (JsonObject item : json) {
      SlideData slide = SlideData.fromJson(item);
      if (slide != null) {
        slides.add(slide);
      }
    }
    return new PlayerData(slides);
  }
}
