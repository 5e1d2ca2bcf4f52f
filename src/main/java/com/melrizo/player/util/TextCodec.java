package com.melrizo.player.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of a stored text (Base64 of its UTF-8 bytes).
 */
public class TextCodec {
  public static String encode(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  public static String decode(String encoded) {
    return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
  }
}
