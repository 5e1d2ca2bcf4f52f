/*
 * A WebView whose setters toggle geolocation and mixed content in its own settings, and cookie
 * acceptance through CookieManager.
 */
package com.melrizo.player.view.base;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView with toggles for geolocation, mixed content, and first- and third-party cookies.
 */
public class AdvancedWebView extends WebView {
  public AdvancedWebView(Context context) {
    super(context);
  }

  public void setGeolocationEnabled(boolean enabled) {
    getSettings().setGeolocationEnabled(enabled);
  }

  public void setMixedContentAllowed(boolean allowed) {
    getSettings().setMixedContentMode(allowed
        ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
  }

  public void setCookiesEnabled(boolean enabled) {
    // CookieManager is process-wide, so this switches cookies for every WebView, while third-party
    // cookies below are set per view.
    CookieManager.getInstance().setAcceptCookie(enabled);
  }

  public void setThirdPartyCookiesEnabled(boolean enabled) {
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
  }
}
