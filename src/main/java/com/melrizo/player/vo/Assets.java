package com.melrizo.player.vo;

import java.io.Serializable;

/**
 * Per-dashboard script, 2FA and resume settings. Delays are in seconds; recordTwoFA is the
 * placeholder text that the current 2FA code replaces in the user script.
 */
public class Assets implements Serializable {
  public int javascriptDelayExecute;
  public int javascriptDelay2FAExecute;
  public int digitsTwoFA;
  public String algorithmTwoFA;
  public String recordTwoFA;
  public boolean canResumeOnNextPlay;
}
