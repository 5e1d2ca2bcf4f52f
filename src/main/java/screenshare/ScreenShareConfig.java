package screenshare;

/** Screenshare settings: the base URL that the device UUID is appended to. */
public class ScreenShareConfig {
  public String baseUrl;
}
