package status;

import com.melrizo.player.vo.Device;

/** A snapshot of the player's status: the bound device, the last sync and the player status. */
public class StatusInfo {
  public Device device;
  /** WorkerController.getSyncState(): 0 not synced yet, 1 ok, 2 failed. */
  public int syncState;
  public String syncDetails;
  public String playerStatus;
}
