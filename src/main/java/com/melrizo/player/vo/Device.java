/*
 * Holds the server's description of the device in public fields, turns its slide JSON into
 * playable data, and compares itself with another Device one field at a time;
 * isOnlyBackgroundMusicMirrorChange combines several of those checks.
 */
package com.melrizo.player.vo;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

/**
 * The device as the server describes it: pairing, assignment, features and settings. The is*Change
 * and isDiff* checks are called on the old device with the new one.
 */
public class Device {
  public String _id, UUID, deviceName, orientation, playerId, assignmentId, background,
      contentTag, backgroundMusicMirror;
  public boolean paired, syncPlay, accountExpired, disableAutoUpdate, showMelrizo, syncEnabled;
  public int refreshInterval, apiTimeout;
  public long lastUpdateDate;
  /**
   * Boxed, so each can be null besides true or false; the two getters below return the box as it
   * is.
   */
  public Boolean isDownloadingStatusDisabled, isDisplayOfflineIndicator;
  public ComData externalComData;
  public Playlists preloadPlaylist;
  public List<JsonObject> slides, secondarySlides;

  public boolean isPaired() {
    return paired;
  }

  public Boolean downloadingStatusDisabled() {
    return isDownloadingStatusDisabled;
  }

  public Boolean offlineIndicator() {
    return isDisplayOfflineIndicator;
  }

  public boolean isDisableAutoUpdate() {
    return disableAutoUpdate;
  }

  public boolean isShowMelrizo() {
    return showMelrizo;
  }

  public boolean isAccountExpired() {
    return accountExpired;
  }

  /**
   * An empty assignment id counts as no assignment, the same as null.
   */
  public boolean isAssignment() {
    return assignmentId != null && !assignmentId.isEmpty();
  }

  /**
   * Null for a null or empty list; otherwise slides of unknown type are dropped, so the result can
   * still hold no slides.
   */
  public PlayerData getPlayerData() {
    return slides == null || slides.isEmpty() ? null : PlayerData.fromJson(slides);
  }

  /**
   * Objects.equals treats two nulls as equal, so only null against a value, or two different ids,
   * counts as a change.
   */
  public boolean isPlayerChange(Device d) {
    return !Objects.equals(playerId, d.playerId);
  }

  public boolean isAssignmentChange(Device d) {
    return !Objects.equals(assignmentId, d.assignmentId);
  }

  /** The same assignment with different slides. */
  public boolean isDiffAssignment(Device d) {
    return !Objects.equals(slides, d.slides);
  }

  public boolean isDiffLastUpdateDate(Device d) {
    return lastUpdateDate != d.lastUpdateDate;
  }

  public boolean isDiffBackground(Device d) {
    return !Objects.equals(background, d.background);
  }

  public boolean isContentTagChange(Device d) {
    return !Objects.equals(contentTag, d.contentTag);
  }

  /** Only the background music mirror differs (the update date may follow it). */
  public boolean isOnlyBackgroundMusicMirrorChange(Device d) {
    // lastUpdateDate and refreshInterval are not checked, so they may differ while this still
    // returns true.
    return !Objects.equals(backgroundMusicMirror, d.backgroundMusicMirror)
        && !isPlayerChange(d) && !isAssignmentChange(d) && !isDiffAssignment(d)
        && !isDiffBackground(d) && !isContentTagChange(d);
  }

  public boolean isIntervalChange(Device d) {
    return refreshInterval != d.refreshInterval;
  }
}
