package com.melrizo.player.util;

import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings for a video page: fitted to the view, black behind the player, no scrollbars.
 */
public final class WebViewUtils {
  private WebViewUtils() {
  }

  public static void applySettings(WebView webView) {
    WebSettings settings = webView.getSettings();
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    webView.setBackgroundColor(Color.BLACK);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
  }
}
