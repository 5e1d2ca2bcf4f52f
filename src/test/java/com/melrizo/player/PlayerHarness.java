/*
 * Test base class. Before each test it starts a ManagementServer on a free port, points the app
 * settings at it, and posts one config. Tests then call launch, poll with await, and talk to the
 * server through op. After each test the last launched activity is torn down and the server
 * stopped. FlagActivity lets a test override boolean resources before launch.
 */
package com.melrizo.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.main.MainViewModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.ManagementServer;

/**
 * Test helper: a fresh management-server stand-in per test (configs refreshing every second),
 * MainActivity launched against it, and the main looper run in real time.
 */
public abstract class PlayerHarness {
  /**
   * A new server is started for every test; base holds its root URL with a trailing slash, and op
   * resolves every path against it.
   */
  protected ManagementServer server;
  /**
   * Set by launch, so only the most recent controller is torn down in stopServer; a test that
   * launches twice must destroy the first activity itself.
   */
  protected ActivityController<? extends MainActivity> controller;
  protected MainActivity activity;
  protected MainViewModel vm;
  protected String base;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the server bind any free port, which port() reports back.
    server = new ManagementServer().start(0);
    base = "http://localhost:" + server.port() + "/";
    App.getInstance().settings.setApiBaseUrl(base);
    App.getInstance().settings.setVimeoResolveUrl(base + "vimeo/resolve");
    // This config is in place before any launch, so every test starts from it unless it posts its
    // own.
    op("POST", "op/configs", "[{\"_id\":\"c1\",\"config\":{\"refreshInterval\":1,\"slideDuration\":2}}]");
  }

  @After
  public void stopServer() {
    // controller is still null when a test never launched.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    server.stop();
  }

  protected MainActivity launch() {
    return launch(MainActivity.class);
  }

  protected MainActivity launch(Class<? extends MainActivity> type) {
    // setup drives the activity through creation to resumed and visible, so its views and view
    // model exist when this returns.
    controller = Robolectric.buildActivity(type).setup();
    activity = controller.get();
    // The view model is taken straight from the activity, so tests call the instance the screen
    // actually uses.
    vm = activity.viewModel;
    return activity;
  }

  /** Runs the main looper in real time until the condition holds, at most ms. */
  protected boolean await(BooleanSupplier condition, long ms) {
    long end = System.currentTimeMillis() + ms;
    long last = System.currentTimeMillis();
    while (true) {
      long now = System.currentTimeMillis();
      // Advances looper time by the real time passed since the previous pass, so delayed messages
      // fire on a wall-clock schedule; the first pass idles 0 ms, which still runs messages
      // already due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
      // The condition is checked after each idle, so one already true at entry returns true at
      // once.
      if (condition.getAsBoolean()) {
        return true;
      }
      // The deadline is checked only after the condition: with ms 100 and a condition that never
      // holds, the loop idles about every 50 ms and returns false once more than 100 ms have
      // passed, which tests use as a short timed pause.
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  protected static void setOnline(boolean online) {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // Static and applied to the application's ConnectivityManager, so it can run before launch;
    // online installs a connected Wi-Fi NetworkInfo as the active network, offline clears it to
    // null.
    shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
  }

  protected String text(int id) {
    // The cast means the id must name a TextView in the activity layout.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Waits for the pairing screen and returns the code it shows. */
  protected String pairingCode() {
    // Returns whatever the view shows after the wait, which is an empty string if no code appeared
    // within 10 s.
    await(() -> !text(R.id.pairing_code).isEmpty(), 10000);
    return text(R.id.pairing_code);
  }

  protected String op(String method, String path, String body) throws IOException {
    HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
    http.setRequestMethod(method);
    // A null body opens no output stream, while an empty string opens one and sends zero bytes.
    if (body != null) {
      http.setDoOutput(true);
      try (OutputStream out = http.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = http.getResponseCode();
    // Statuses of 400 and above are read from the error stream, so a refusal returns its body
    // instead of throwing.
    try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The error stream can be null when there is no body; the result is then an empty string.
      if (in != null) {
        in.transferTo(bytes);
      }
      return bytes.toString(StandardCharsets.UTF_8);
    }
  }

  /** MainActivity whose Resources answer the build flags set in FLAGS. */
  public static class FlagActivity extends MainActivity {
    /**
     * Static and shared across tests, keyed by R.bool ids, so a test that fills it must clear it
     * afterwards.
     */
    public static final Map<Integer, Boolean> FLAGS = new HashMap<>();
    private Resources flagged;

    @Override
    public Resources getResources() {
      if (flagged == null) {
        Resources real = super.getResources();
        // The anonymous subclass overrides only getBoolean; every other lookup goes through the
        // real implementation attached below.
        flagged = new Resources(real.getClassLoader()) {
          @Override
          public boolean getBoolean(int id) {
            // Ids present in FLAGS answer from the map, all others from the real resources.
            return FLAGS.containsKey(id) ? FLAGS.get(id) : super.getBoolean(id);
          }
        };
        // Sharing the real ResourcesImpl makes the wrapper resolve all other resources exactly
        // like the original object.
        flagged.setImpl(real.getImpl());
      }
      return flagged;
    }
  }
}
