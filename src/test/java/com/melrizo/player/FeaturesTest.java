/*
 * Robolectric tests of features beyond plain playback: kiosk rules and config provisioning for a
 * device owner on pairing, standalone mode, sync-play registration and volume, COM commands and
 * external COM data, and flag builds through FlagActivity. start launches the given activity,
 * records the pairing code and waits for a good sync. dev, uuid and put then use that code to
 * reach this device on the test server. FLAGS is cleared after each test so flag settings do not
 * carry into the next.
 */
package com.melrizo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.WebView;
import com.google.gson.JsonParser;
import com.melrizo.player.util.LocalContentStore;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.util.synctime.client.Host;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.com.ComLink;
import syncplay.SyncPlayConfig;
import syncplay.SyncPlayListener;

/** Kiosk and provisioning, standalone, sync play, COM and the flag builds. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest extends PlayerHarness {
  String c;

  @After
  public void clear() {
    FlagActivity.FLAGS.clear();
  }

  String dev() {
    try {
      // The device as the test server sees it, as JSON. IOException is rethrown unchecked so the
      // call can sit inside await lambdas.
      return op("GET", "op/device?code=" + c, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  String uuid() {
    return JsonParser.parseString(dev()).getAsJsonObject().get("UUID").getAsString();
  }

  void put(String json) throws IOException {
    op("PUT", "devices/" + uuid(), json);
  }

  void start(Class<? extends MainActivity> t) {
    launch(t);
    c = pairingCode();
    await(() -> vm.getStatusInfo() != null && vm.getStatusInfo().syncState == 1, 10000);
  }

  void offline() {
    setOnline(false);
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The condition is never true, so this only lets 200 ms pass for the broadcast to be handled.
    await(() -> false, 200);
  }

  @Test
  public void pairedDeviceGetsKioskRulesAndProvisioning() throws IOException {
    DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
    ComponentName a = new ComponentName(RuntimeEnvironment.getApplication(), "A");
    // Makes the component device owner and active admin, which the lock-task check below depends
    // on.
    shadowOf(dpm).setDeviceOwner(a);
    shadowOf(dpm).setActiveAdmin(a);
    start(MainActivity.class);
    op("POST", "op/pair?code=" + c, "");
    op("POST", "op/configs", "[{\"_id\":\"c2\",\"config\":{\"slideDuration\":7}}]");
    // Pairing must set one lock-task package, and the posted config must reach the settings as
    // slideDuration 7.
    assertTrue(await(() -> dpm.getLockTaskPackages(a).length == 1
        && App.getInstance().settings.getSlideDuration() == 7, 8000));
    assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    op("POST", "op/unpair?code=" + c, "");
    // Unpairing clears the lock-task packages again.
    assertTrue(await(() -> dpm.getLockTaskPackages(a).length == 0, 8000));
  }

  @Test
  public void standaloneShowsContentAndOffChecksTheNetworkAgain() {
    start(MainActivity.class);
    new LocalContentStore(activity).prefs.edit().putString("slides", BindingTest.WEB).commit();
    vm.setStandalone(true);
    // Standalone plays the local slides: the content fragment gains child fragments while the
    // pairing panel stays hidden.
    assertTrue(await(() -> !activity.getSupportFragmentManager().findFragmentById(R.id.content)
        .getChildFragmentManager().getFragments().isEmpty(), 5000));
    assertTrue(activity.findViewById(R.id.content).isShown());
    assertFalse(activity.findViewById(R.id.pairing_panel).isShown());
    offline();
    // Going offline in standalone shows no error. Leaving standalone brings the network check and
    // its message back.
    assertEquals("", text(R.id.error_text));
    vm.setStandalone(false);
    assertEquals("No network connection", text(R.id.error_text));
    assertFalse(activity.findViewById(R.id.content).isShown());
  }

  @Test
  public void syncPlayDeviceRegistersAndOfflineUnpairedStatusShowsTheError() throws IOException {
    int[] st = {-1};
    App.getInstance().syncPlayManager.addListener(new SyncPlayListener() {
      public void onSyncGroupChange() {}
      public void onSyncStatus(int s) { st[0] = s; }
    });
    start(MainActivity.class);
    put("{\"syncPlay\":true}");
    // Once the device update turns sync play on, the host is set on each poll until the listener
    // sees STATUS_SYNCED (1).
    assertTrue(await(() -> { vm.setSyncHost(new Host("h")); return st[0] == 1; }, 8000));
    vm.setSyncPlayVolume(3);
    // A sync-play session is running, so the volume of 3 must reach the music stream.
    assertEquals(3, activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    put("{\"syncPlay\":false}");
    assertTrue(await(() -> st[0] == 0, 8000));
    offline();
    vm.errorObject.set(null);
    // Starting a session with the error cleared must at once bring back the no-network error while
    // offline and unpaired.
    App.getInstance().syncPlayManager.start("t", new SyncPlayConfig("g", 0));
    assertEquals("No network connection", text(R.id.error_text));
  }

  @Test
  public void comDataConfiguresTheLinkAndCommandsAreAnswered() throws IOException {
    start(MainActivity.class);
    op("POST", "op/command?code=" + c, "{\"type\":\"com\",\"args\":[\"x\"]}");
    // A COM command sent before any COM data is set must show up as ERROR in the device report.
    assertTrue(await(() -> dev().contains("ERROR"), 8000));
    // setComData is repeated until exactly one link is open, and the same command then reports OK.
    assertTrue(await(() -> { vm.setComData("m", "t", "d"); return ComLink.OPEN.size() == 1; }, 8000));
    op("POST", "op/command?code=" + c, "{\"type\":\"com\",\"args\":[\"x\"]}");
    assertTrue(await(() -> dev().contains("\"OK\""), 8000));
    put("{\"externalComData\":{\"manufacturer\":\"m2\"}}");
    // Changing externalComData on the device reconfigures the open link.
    assertTrue(await(() -> ComLink.OPEN.get(0).manufacturer.equals("m2"), 8000));
  }

  @Test
  public void flagBuildsSendEsperInfoAndShowTheSignedScreenshareUrl() throws IOException {
    // An Android id and a screenshare base are set before launch so the report and the URL can be
    // checked.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "e1");
    RuntimeEnvironment.getApplication().getSharedPreferences("screenshare", 0).edit().putString("baseUrl", "http://s/?r=").commit();
    FlagActivity.FLAGS.put(R.bool.esperEnabled, true);
    FlagActivity.FLAGS.put(R.bool.screenshare, true);
    start(FlagActivity.class);
    assertTrue(await(() -> dev().contains("\"esperDeviceId\":\"e1\""), 8000));
    // The screenshare page URL is the base followed by the device UUID and a signature parameter.
    assertTrue(shadowOf((WebView) activity.findViewById(R.id.screenshare)).getLastLoadedUrl()
        .startsWith("http://s/?r=" + uuid() + "&signature="));
    op("POST", "op/pair?code=" + c, BindingTest.WEB);
    // Pairing with content hides the screenshare view.
    assertTrue(await(() -> !activity.findViewById(R.id.screenshare).isShown(), 8000));
  }
}
