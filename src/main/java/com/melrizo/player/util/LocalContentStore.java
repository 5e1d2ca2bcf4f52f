package com.melrizo.player.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrizo.player.vo.PlayerData;

import java.util.ArrayList;
import java.util.List;

/** Locally stored content: a JSON array of slides under "slides" in the "local_content" preferences. */
public class LocalContentStore {
  public final SharedPreferences prefs;

  public LocalContentStore(Context context) {
    prefs = context.getSharedPreferences("local_content", Context.MODE_PRIVATE);
  }

  /** The stored slides as PlayerData, or null when there are none. */
  public PlayerData load() {
    String json = prefs.getString("slides", null);
    if (json == null) {
      return null;
    }
    List<JsonObject> slides = new ArrayList<>();
    JsonParser.parseString(json).getAsJsonArray().forEach(e -> slides.add(e.getAsJsonObject()));
    PlayerData data = PlayerData.fromJson(slides);
    return data.slides.isEmpty() ? null : data;
  }
}
