/*
 * Runs the player for manual observation rather than checking anything. It points the app settings
 * at a local ManagementServer and builds MainActivity through Robolectric. It then alternates a
 * 100 ms real sleep with 100 ms of main-looper time, so scheduled work moves at wall-clock pace.
 * After each step, describe turns the visible screen into one line, and run prints that line only
 * when it differs from the previous one, which makes the output a log of screen changes.
 */
package com.melrizo.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ManagementServer;

/**
 * Starts the player (not a test): the management-server stand-in on -Dport (default 8080),
 * MainActivity under Robolectric, then the main looper in real time for -Dseconds, printing every
 * change of what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void run() throws Exception {
    // Integer.getInteger reads the system property, so -Dport=9000 picks that port; when the
    // property is unset or not a number it falls back to 8080.
    ManagementServer server = new ManagementServer().start(Integer.getInteger("port", 8080));
    String base = "http://localhost:" + server.port() + "/";
    App.getInstance().settings.setApiBaseUrl(base);
    App.getInstance().settings.setVimeoResolveUrl(base + "vimeo/resolve");
    System.out.println("server on " + base);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The deadline is in wall-clock milliseconds: without -Dseconds it is now plus 60000.
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
    String last = "";
    while (System.currentTimeMillis() < end) {
      // The real sleep and the looper idle together keep looper time in step with real time, so
      // timers and server replies interleave roughly as they would on a device.
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      String screen = describe(activity);
      if (!screen.equals(last)) {
        System.out.println("screen: " + screen);
        last = screen;
      }
    }
    server.stop();
  }

  private static String describe(MainActivity activity) {
    StringBuilder text = new StringBuilder();
    for (String name : new String[] {"pairing_code", "auto_pairing_url", "error_text", "message",
        "status_line", "offline_indicator"}) {
      TextView view = activity.findViewById(
          activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
      // Hidden or empty fields are left out, so a blank screen reduces to the toast part alone.
      if (view.isShown() && view.getText().length() > 0) {
        text.append(name).append("=").append(view.getText()).append("; ");
      }
    }
    DisplayFragment content =
        (DisplayFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    // The fragment can exist while its container is hidden, and only a visible container adds its
    // child fragment list.
    if (content != null && activity.findViewById(R.id.content).getVisibility() == View.VISIBLE) {
      text.append("content=").append(content.getChildFragmentManager().getFragments()).append("; ");
    }
    // Before any toast this appends null, and the latest toast stays in every line until a newer
    // one replaces it.
    return text.append("toast=").append(ShadowToast.getTextOfLatestToast()).toString();
  }
}
