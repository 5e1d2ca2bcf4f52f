package dashboard;

/**
 * A slide whose page takes messages from the host.
 */
public interface HostMessageReceiver {
    void postMessageToPage(String data);
}
