/*
 * Checks what MainActivity shows right after launch and how it reacts to connectivity. The tests
 * cover a cached pairing request shown while offline, the offline error and the recovery
 * broadcast, the error style chosen by build flags through FlagActivity, and the delayed offline
 * indicator. The last test replaces Rx's computation scheduler with a TestScheduler so that a
 * minute passes instantly.
 */
package com.melrizo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;


import com.melrizo.player.vo.DeviceRequest;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storage.LocalStore;

/** Start-up and offline handling, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends PlayerHarness {
  @After
  public void resetRx() {
    // The Rx scheduler handler and FlagActivity.FLAGS are both static, so they are reset after
    // every test here.
    RxJavaPlugins.reset();
    FlagActivity.FLAGS.clear();
  }

  @Test
  public void createShowsTheCachedPairingScreenAndStartRegistersReceivers() {
    // The request is saved before launch; offline, the screen can show these values only from this
    // cache.
    DeviceRequest cached = new DeviceRequest();
    cached._id = "r1";
    cached.UUID = "u1";
    cached.pairingCode = "424242";
    cached.autoPairingUrl = "http://pair/424242";
    new LocalStore(RuntimeEnvironment.getApplication()).saveDeviceRequest(cached);
    setOnline(false);

    launch();

    assertEquals("424242", text(R.id.pairing_code));
    assertEquals("http://pair/424242", text(R.id.auto_pairing_url));
    // Receivers are registered on the application, so the check looks there for one listening to
    // CONNECTIVITY_ACTION.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .anyMatch(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
  }

  @Test
  public void offlineShowsTheConnectionErrorAndTheNetworkComingBackPairsAgain() {
    setOnline(false);
    launch();
    assertEquals("No network connection", text(R.id.error_text));

    setOnline(true);
    // The broadcast sent after marking the network online must lead to a new pairing code, a
    // toast, and a cleared error text.
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertTrue(await(() -> !text(R.id.pairing_code).isEmpty(), 10000));
    assertEquals("Network connection is back", ShadowToast.getTextOfLatestToast());
    assertEquals("", text(R.id.error_text));
  }

  @Test
  public void connectionErrorFollowsTheBuildFlags() {
    setOnline(false);
    // imageError true with textError false must show the error image.
    FlagActivity.FLAGS.put(R.bool.imageError, true);
    FlagActivity.FLAGS.put(R.bool.textError, false);
    launch(FlagActivity.class);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.error_image).getVisibility());
    // The first activity is destroyed here because the harness tears down only the last
    // controller.
    controller.pause().stop().destroy();

    FlagActivity.FLAGS.put(R.bool.imageError, false);
    // textError stays false from the first launch; with imageError off and screenshare on, the
    // text reads Network unavailable instead of No network connection.
    FlagActivity.FLAGS.put(R.bool.screenshare, true);
    launch(FlagActivity.class);
    assertEquals("Network unavailable", text(R.id.error_text));
  }

  @Test
  public void offlineIndicatorShowsAfterAMinuteOfflineWhenEnabled() {
    TestScheduler clock = new TestScheduler();
    // Every computation scheduler becomes clock, so timers in the app advance only through
    // advanceTimeBy.
    RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    App.getInstance().settings.setOfflineIndicatorEnabled(true);
    setOnline(false);
    launch();
    View indicator = activity.findViewById(R.id.offline_indicator);

    // At 59 s the indicator must still be hidden; the 100 ms await lets the main looper deliver
    // anything already posted.
    clock.advanceTimeBy(59, TimeUnit.SECONDS);
    await(() -> false, 100);
    assertFalse(indicator.isShown());
    // The 60th second fires the timer, and its effect reaches the view through the main looper,
    // hence the await.
    clock.advanceTimeBy(1, TimeUnit.SECONDS);
    assertTrue(await(indicator::isShown, 2000));
  }
}
