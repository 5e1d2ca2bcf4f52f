package com.melrizo.player.view.base;

/**
 * A screen that can show and hide its loading indicator.
 */
public interface BaseView {
  void showLoading();

  void hideLoading();
}
