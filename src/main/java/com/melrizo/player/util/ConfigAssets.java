package com.melrizo.player.util;

import android.content.Context;

import com.google.gson.Gson;
import com.melrizo.player.vo.DeviceConfig;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the DeviceConfig bundled in the app's assets.
 */
public class ConfigAssets {
  /** An empty config when the asset cannot be read. */
  public static DeviceConfig loadDeviceConfig(Context context, String assetName) {
    try (Reader in = new InputStreamReader(context.getAssets().open(assetName),
        StandardCharsets.UTF_8)) {
      return new Gson().fromJson(in, DeviceConfig.class);
    } catch (Exception e) {
      return new DeviceConfig();
    }
  }
}
