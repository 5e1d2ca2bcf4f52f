package syncplay;

/** A sync-play session's group and its playback offset in milliseconds. */
public class SyncPlayConfig {
  public final String group;
  public final int offsetMs;

  public SyncPlayConfig(String group, int offsetMs) {
    this.group = group;
    this.offsetMs = offsetMs;
  }
}
