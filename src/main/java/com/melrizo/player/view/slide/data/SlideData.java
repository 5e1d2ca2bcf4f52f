package com.melrizo.player.view.slide.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Common base of the slide descriptions in the server's assignment. fromJson picks the subclass
 * by the "type" member and lets Gson fill its fields.
 */
public abstract class SlideData implements Serializable {
  private static final Gson GSON = new Gson();
  private static final Map<String, Class<? extends SlideData>> TYPES = Map.of(
      "advancedWeb", AdvancedWebSlideData.class,
      "youtubeWeb", YoutubeWebSlideData.class,
      "videoStream", VideoStreamSlideData.class,
      "vimeo", VimeoSlideData.class,
      "youtubeStream", YoutubeStreamSlideData.class);

  /** The media asset the slide shows; its id keys the host's bookmarks. */
  public Asset asset;

  /** The slide for a JSON object, or null when its type is unknown. */
  public static SlideData fromJson(JsonObject json) {
    JsonElement type = json.get("type");
    Class<? extends SlideData> kind = type == null ? null : TYPES.get(type.getAsString());
    SlideData data = kind == null ? null : GSON.fromJson(json, kind);
    if (data instanceof YoutubeStreamSlideData) {
      ((YoutubeStreamSlideData) data).useStreamCache();
    }
    return data;
  }

  /** A media asset reference. */
  public static class Asset implements Serializable {
    public String _id;
  }
}
