package com.melrizo.player.view.base;

import android.webkit.WebChromeClient;

/**
 * Common base of the slides' WebChromeClients.
 */
public class BaseWebChromeClient extends WebChromeClient {
}
