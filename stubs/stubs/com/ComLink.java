// Stand-in for the vendor driver of the external COM (serial) link: this machine has no such
// hardware, so the link records what is written to it and echoes it back.
package stubs.com;

import java.util.ArrayList;
import java.util.List;

public class ComLink {
  /** Links opened and not yet closed. */
  public static final List<ComLink> OPEN = new ArrayList<>();

  public final String manufacturer;
  public final String comType;
  public final String comData;
  public final List<String> written = new ArrayList<>();

  private ComLink(String manufacturer, String comType, String comData) {
    this.manufacturer = manufacturer;
    this.comType = comType;
    this.comData = comData;
  }

  public static synchronized ComLink open(String manufacturer, String comType, String comData) {
    ComLink link = new ComLink(manufacturer, comType, comData);
    OPEN.add(link);
    return link;
  }

  /** Writes data and returns the reply (the echo). */
  public synchronized String send(String data) {
    written.add(data);
    return data;
  }

  public void close() {
    synchronized (ComLink.class) {
      OPEN.remove(this);
    }
  }
}
