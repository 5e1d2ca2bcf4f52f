package store;

import java.util.UUID;

/**
 * Makes a new random device UUID.
 */
public class UuidProvider {
  public UUID get() {
    return UUID.randomUUID();
  }
}
