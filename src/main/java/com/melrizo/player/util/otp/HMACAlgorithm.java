package com.melrizo.player.util.otp;

/**
 * Maps an algorithm name ("SHA256", "sha-256", "HmacSHA256") to otp-java's HMAC algorithm;
 * unknown names give SHA1, the TOTP default.
 */
public final class HMACAlgorithm {
  private HMACAlgorithm() {
  }

  public static com.bastiaanjansen.otp.HMACAlgorithm fromName(String name) {
    String key = name.toUpperCase().replace("-", "").replace("HMAC", "");
    for (com.bastiaanjansen.otp.HMACAlgorithm algorithm : com.bastiaanjansen.otp.HMACAlgorithm.values()) {
      if (algorithm.name().equals(key)) return algorithm;
    }
    return com.bastiaanjansen.otp.HMACAlgorithm.SHA1;
  }
}
