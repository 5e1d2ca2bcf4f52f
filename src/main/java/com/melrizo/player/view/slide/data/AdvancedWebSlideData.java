package com.melrizo.player.view.slide.data;

/**
 * A dashboard page shown on the AdvancedWebView.
 */
public class AdvancedWebSlideData extends WebSlideData {
}
