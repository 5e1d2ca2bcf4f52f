package syncplay;

/** Told by SyncPlayManager when the sync groups or the sync status change. */
public interface SyncPlayListener {
  void onSyncGroupChange();

  void onSyncStatus(int status);
}
