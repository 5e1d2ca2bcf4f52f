/*
 * Declares what the player's main screen must do: show messages, the launch code, indicators,
 * versions, player status and content, handle no content or an expired account, toggle the
 * screenshare, and apply config and orientation.
 */
package ui;

import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.PowerByMelriZo;

/**
 * The player's main screen.
 */
public interface MainView extends BaseView {
  void onScreenReady();

  void showMessage(String msg, boolean isAlert);

  void showLaunchCode(String launchCode);

  void showDownloadingStatus(boolean shown);

  void showOfflineIndicator(boolean shown);

  void onSettingSaved();

  void applyAppConfig(AppConfig appConfig);

  void showVersionMessage(String msg);

  void onReset();

  void showContent(boolean preserveUrl, PlayerData data, PowerByMelriZo poweredBy);

  void onDeviceBound(Device device);

  void showNoContent();

  void showAccountExpired();

  void showPlayerStatus(String deviceName, boolean preserve, String detail);

  void hideScreenshare();

  void showScreenshare(String url);

  void applyOrientation(String orientation);
}
