package com.melrizo.player.vo;

import com.google.gson.annotations.SerializedName;

/**
 * A partial feature update sent to the server; null fields are not sent.
 */
public class UpdateDeviceFeature {
  public Boolean isDisplayOfflineIndicator;
  public Boolean isDownloadingStatusDisabled;
  @SerializedName("disableAutoUpdate")
  public Boolean isDisableAutoUpdate;
}
