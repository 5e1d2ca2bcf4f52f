package com.melrizo.player.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Two alternative bundles of WebView settings for dashboard pages.
 */
public final class WebViewSetup {
  private WebViewSetup() {
  }

  /** A desktop-like page fitted to the view, without zoom. */
  public static void applyPreset(WebView webView) {
    WebSettings settings = webView.getSettings();
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setSupportZoom(false);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
  }

  /** The page's own layout; with noCache every load is fetched from the network. */
  public static void applyCustom(WebView webView, boolean noCache) {
    WebSettings settings = webView.getSettings();
    settings.setUseWideViewPort(false);
    settings.setSupportZoom(false);
    settings.setCacheMode(noCache ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
  }
}
