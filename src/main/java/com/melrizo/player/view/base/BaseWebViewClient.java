package com.melrizo.player.view.base;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that reports a dead renderer through onCrashed instead of letting the app die.
 */
public class BaseWebViewClient extends WebViewClient {
  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    onCrashed();
    return true;
  }

  /** The renderer of the page is gone; the WebView must be replaced. */
  public void onCrashed() {
  }
}
