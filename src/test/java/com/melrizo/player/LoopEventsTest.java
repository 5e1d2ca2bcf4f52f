/*
 * Drives MainActivity against the harness server and checks three kinds of runtime events. The
 * first test covers operator commands queued through op/command, the second the keep-screen-on
 * wake lock across the activity lifecycle, and the third broadcasts and server loss while offline.
 * Each test observes the outcome through what the app produces: toasts, dialogs, the wake lock's
 * held state, the error text, or the result map the server stored.
 */
package com.melrizo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PowerManager;

import com.google.gson.JsonParser;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Remote commands, keep-screen-on and device events, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoopEventsTest extends PlayerHarness {
  @Test
  public void queuedCommandsAreRunAndAnswered() throws IOException {
    launch();
    String q = "op/command?code=" + pairingCode();
    // Commands are posted only once the device record exists, so the loop that picks them up has a
    // device to report results for.
    await(() -> vm.getDevice() != null, 5000);
    op("POST", q, "{\"type\":\"message\",\"message\":\"hi\"}");
    op("POST", q, "{\"type\":\"message\",\"message\":\"yo\",\"alert\":true}");
    assertTrue(await(() -> ShadowDialog.getLatestDialog() != null, 5000));
    assertEquals("hi", ShadowToast.getTextOfLatestToast());
    // The expected map pairs c2 to c5 with the four posts in order: message, alert message, this
    // unknown type answered ERROR, and refresh.
    op("POST", q, "{\"type\":\"nope\"}");
    op("POST", q, "{\"type\":\"refresh\"}");
    // The refresh command finishes the activity, and the results are read only after that has
    // happened.
    assertTrue(await(activity::isFinishing, 8000));
    assertEquals(JsonParser.parseString("{\"c2\":\"OK\",\"c3\":\"OK\",\"c4\":\"ERROR\",\"c5\":\"OK\"}"), JsonParser.parseString(
        op("GET", "op/device?code=" + text(R.id.pairing_code), null)).getAsJsonObject().get("commandResults"));
  }

  @Test
  public void keepScreenOnHoldsAWakeLockWhileStarted() {
    launch();
    vm.setScreenKeepOn(true);
    // Taken right after enabling, so l is the lock the view model acquired, and the same object is
    // then followed through release and the lifecycle.
    PowerManager.WakeLock l = ShadowPowerManager.getLatestWakeLock();
    assertTrue(l.isHeld());
    vm.setScreenKeepOn(false);
    assertFalse(l.isHeld());
    vm.setScreenKeepOn(true);
    // Keep-on is still true here, yet stopping the activity must release the lock, and start plus
    // resume must take it again.
    controller.pause().stop();
    assertFalse(l.isHeld());
    controller.start().resume();
    assertTrue(l.isHeld());
  }

  @Test
  public void usbToastAndServerLossWhileOfflineAndUnpaired() {
    setOnline(false);
    launch();
    Intent usb = new Intent("android.hardware.usb.action.USB_STATE");
    activity.sendBroadcast(usb);
    // A condition that never holds turns await into a plain 100 ms run of the looper, giving the
    // extra-less broadcast time to be handled; it must produce no toast.
    await(() -> false, 100);
    assertNull(ShadowToast.getTextOfLatestToast());
    activity.sendBroadcast(usb.putExtra("connected", true));
    assertTrue(await(() -> "USB device connected".equals(ShadowToast.getTextOfLatestToast()), 1000));
    server.stop();
    // With the network reported offline and the device unpaired, stopping the server must surface
    // connection state 0 in the error text within 12 s.
    assertTrue(await(() -> text(R.id.error_text).equals("Server connection state: 0"), 12000));
  }
}
