package com.melrizo.player.util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a URL: HMAC-SHA256 of the URL with the key, added as the "signature" query parameter.
 */
public class SignatureUtil {
  /** The signed URL, or "" when it cannot sign (e.g. no key). */
  public static String sign(String url, String key) {
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
      return "";
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(url.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return url + (url.contains("?") ? "&" : "?") + "signature=" + hex;
    } catch (Exception e) {
      return "";
    }
  }
}
