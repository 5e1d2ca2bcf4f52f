/*
 * Covers pairing from the device side. The tests check the code and pairing URL shown on start, an
 * operator pairing that switches to the paired screen, an unknown MAC that still ends with a code,
 * and two refusals from the server. Server-side records are prepared with op calls, and the local
 * device id is planted with DeviceIds.storeUuid before launch.
 */
package com.melrizo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonParser;
import com.melrizo.player.util.DeviceIds;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing and its error paths, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest extends PlayerHarness {
  @Test
  public void codeShowsAndOperatorPairingShowsThePairedScreen() throws IOException {
    launch();
    String c = pairingCode();
    assertTrue(text(R.id.auto_pairing_url).endsWith("/pair/" + c));
    op("POST", "op/pair?code=" + c, "");
    // The pairing panel goes GONE once the device learns it is paired; with no slides assigned,
    // the message reads No content assigned.
    assertTrue(await(() -> activity.findViewById(R.id.pairing_panel).getVisibility() == View.GONE, 10000));
    assertEquals("No content assigned", text(R.id.message));
  }

  @Test
  public void unknownMacFallsBackToTheUuidLookup() {
    setOnline(false);
    launch();
    // Even offline, the unknown MAC must end with a six-character code on screen.
    vm.autoPair("0a:00:00:00:00:01");
    assertEquals(6, pairingCode().length());
  }

  @Test
  public void blockedDeviceAndUuidCollisionShowTheirErrors() throws IOException {
    // Registers u1 on the server and takes its pairingCode from the JSON reply, because the block
    // call addresses devices by code.
    String d = op("POST", "devices/u1", null);
    op("POST", "op/block?code=" + JsonParser.parseString(d).getAsJsonObject().get("pairingCode").getAsString(), null);
    DeviceIds.storeUuid(RuntimeEnvironment.getApplication(), "u1");
    launch();
    assertTrue(await(() -> text(R.id.error_text).equals("The server refused this device"), 10000));
    // The first activity is destroyed here because launch replaces controller, and stopServer
    // tears down only the last one.
    controller.pause().stop().destroy();

    // u2 is registered under MAC 0a:00:00:00:00:02; planting u2 locally must then produce the
    // already-used error.
    op("POST", "devices/u2?mac=0a:00:00:00:00:02", null);
    DeviceIds.storeUuid(RuntimeEnvironment.getApplication(), "u2");
    launch();
    assertTrue(await(() -> text(R.id.error_text).equals("This device id is already used by another device"), 10000));
  }
}
