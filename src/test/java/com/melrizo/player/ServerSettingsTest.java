/*
 * Exercises how the player takes its settings from the server and sends its own settings back.
 * Most tests post configs or device changes through op, launch MainActivity, then wait on the
 * screen, on AppSettings, or on stored values read through LocalStore. launchSynced seeds the
 * server and the local cache with the same config so the first sync can complete. dev reads the
 * server's copy of a device by pairing code.
 */
package com.melrizo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrizo.player.util.AppUtils;
import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.LaunchReason;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import storage.LocalStore;
import store.AppSettings;

/** Device config, label, settings to the server, reset, version, fetch. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest extends PlayerHarness {
  /**
   * Built on the application context and used to seed and inspect the values the app stores.
   */
  private LocalStore store;
  private AppSettings set;

  @Before
  public void init() {
    store = new LocalStore(RuntimeEnvironment.getApplication());
    set = App.getInstance().settings;
  }

  private JsonObject dev(String c) {
    try {
      return JsonParser.parseString(op("GET", "op/device?code=" + c, null)).getAsJsonObject();
    } catch (IOException e) {
      // Rethrown unchecked so dev can be called inside await lambdas, which cannot throw checked
      // exceptions.
      throw new UncheckedIOException(e);
    }
  }

  private static DeviceConfig conf(String json) {
    return new Gson().fromJson(json, DeviceConfig.class);
  }

  /** Launches with the config both served and cached, and waits for the first sync. */
  private void launchSynced(String config) throws IOException {
    // The config is wrapped in a record with id h, served as the only config and saved locally, so
    // both sides start out equal.
    String cfg = "{\"_id\":\"h\",\"config\":" + config + "}";
    op("POST", "op/configs", "[" + cfg + "]");
    store.saveDeviceConfig(conf(cfg));
    launch();
    // The wait ends once status info exists and its syncState is 1, up to 10 s.
    assertTrue(await(() -> vm.getStatusInfo() != null && vm.getStatusInfo().syncState == 1, 10000));
  }

  @Test
  public void firstServerConfigIsCachedAndTheMinimumVersionMessageShows() throws IOException {
    // Two configs are served: c2 carries the settings and c3 has no config body, and c2 is the one
    // expected to be cached and applied.
    op("POST", "op/configs", "[{\"_id\":\"c2\",\"config\":{\"slideDuration\":7,\"minVersion\":\"9.0\","
        + "\"minVersionMsg\":\"Update now\",\"recommendedVersion\":\"9.0\",\"recommendedVersionMsg\":\"r\"}},{\"_id\":\"c3\"}]");
    launch();
    // minVersion 9.0 is above the installed version, so the minimum-version message Update now
    // shows rather than the recommended one.
    assertTrue(await(() -> text(R.id.message).equals("Update now"), 10000));
    assertEquals("c2", store.getDeviceConfig().getId());
    assertEquals(7, set.getSlideDuration());
  }

  @Test
  public void withoutServerConfigTheBundledThenTheCachedOneApplies() throws IOException {
    // With an empty config list, slideDuration moving from the local 3 to 10 shows the bundled
    // config replacing the local setting.
    op("POST", "op/configs", "[]");
    set.setSlideDuration(3);
    launch();
    assertTrue(await(() -> set.getSlideDuration() == 10, 10000));
    // A config saved locally after launch takes effect once setStandalone(false) is called,
    // bringing its recommended message and slide duration 4.
    store.saveDeviceConfig(conf("{\"_id\":\"c4\",\"config\":{\"slideDuration\":4,"
        + "\"recommendedVersion\":\"9.0\",\"recommendedVersionMsg\":\"Please update\"}}"));
    vm.setStandalone(false);
    assertTrue(await(() -> text(R.id.message).equals("Please update"), 10000));
    assertEquals(4, set.getSlideDuration());
  }

  @Test
  public void deviceLabelIsStoredEncodedAndShownDecoded() {
    setOnline(false);
    launch();
    vm.setDeviceSetting("Lobby 1");
    // The label is stored encoded: the stored value is non-empty and differs from the plain text.
    assertTrue(await(() -> !set.getEncodedValue().isEmpty(), 5000));
    assertNotEquals("Lobby 1", set.getEncodedValue());
    // Reading it back through loadLaunchCode shows the decoded label on the status line.
    vm.loadLaunchCode();
    assertTrue(await(() -> text(R.id.status_line).equals("Lobby 1"), 5000));
  }

  @Test
  public void settingsReachTheServer() throws IOException {
    launch();
    String c = pairingCode();
    assertTrue(await(() -> vm.getDevice() != null, 10000));
    // Each call pushes one field; the expected JSON uses the server's names, where
    // setDownloadingStatus(false) appears as isDownloadingStatusDisabled true and autoUpdateOff as
    // disableAutoUpdate true.
    vm.setOfflineIndicator(true);
    vm.setDownloadingStatus(false);
    vm.updateDeviceSettings(40, 70);
    vm.updateDisplayMode(2);
    vm.updateDeviceName("Lobby");
    vm.setAutoUpdate(AutoUpdate.autoUpdateOff());
    JsonObject want = JsonParser.parseString("{\"isDisplayOfflineIndicator\":true,\"isDownloadingStatusDisabled\":true,"
        + "\"volume\":40,\"brightness\":70,\"displayMode\":2,\"deviceName\":\"Lobby\",\"disableAutoUpdate\":true}")
        .getAsJsonObject();
    // dev refetches the server record on every poll, and every expected key must match it.
    assertTrue(await(() -> want.entrySet().stream().allMatch(e -> e.getValue().equals(dev(c).get(e.getKey()))), 5000));
    assertTrue(await(() -> "Lobby".equals(store.getDevice().deviceName), 5000));
    // Changing the display mode leaves the stored orientation empty.
    assertEquals("", store.getOrientation());
    // Once the device is blocked, the next settings call fails, and its error is expected to be
    // logged under tag Player as an OnErrorNotImplementedException.
    op("POST", "op/block?code=" + c, null);
    vm.setOfflineIndicator(false);
    assertTrue(await(() -> ShadowLog.getLogsForTag("Player").stream()
        .anyMatch(l -> l.msg.contains("OnErrorNotImplementedException")), 5000));
  }

  @Test
  public void loopCallsGiveUpAfterTheApiTimeout() throws IOException {
    launchSynced("{\"refreshInterval\":1,\"apiTimeout\":1}");
    // The test holds the server object's lock while waiting; with apiTimeout 1, syncState must
    // reach 2 within 5 s.
    synchronized (server) {
      assertTrue(await(() -> vm.getStatusInfo().syncState == 2, 5000));
    }
  }

  @Test
  public void resetDeviceClearsStoredDataAndPairsAgainAndScheduleSyncRestarts() throws IOException {
    launch();
    pairingCode();
    store.setOrientation("portrait");
    // Served before the reset, so the configuration fetched after it is c9.
    op("POST", "op/configs", "[{\"_id\":\"c9\"}]");
    vm.resetDevice();
    // Reset must clear the orientation, store a new device request and store the c9 config.
    assertTrue(await(() -> store.getOrientation().isEmpty() && store.getDeviceRequest() != null
        && "c9".equals(store.getDeviceConfig().getId()), 10000));
    // The code on screen comes from the newly stored request.
    assertEquals(text(R.id.pairing_code), store.getDeviceRequest().pairingCode);

    store.setOrientation("portrait");
    // scheduleSync clears the orientation again and finishes the activity, starting a new one with
    // launch reason SERVER_CHANGE.
    vm.scheduleSync();
    assertTrue(await(activity::isFinishing, 5000));
    assertEquals("", store.getOrientation());
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(LaunchReason.SERVER_CHANGE.getValue(), i.getStringExtra(AppUtils.EXTRA_LAUNCH_REASON));
  }

  @Test
  public void checkVersionUpdatesOnlyToANewerVersion() throws IOException {
    setOnline(false);
    launch();
    // The server's version is not newer than the installed 5.19.43 at this point, so the check
    // reports the app as up to date.
    vm.checkVersion();
    assertTrue(await(() -> text(R.id.message).equals("Already on the latest version (5.19.43)"), 5000));
    // Once the server advertises 5.20.0, the check starts a VIEW intent whose data ends with that
    // version's apk name.
    op("POST", "op/version?v=5.20.0", null);
    vm.checkVersion();
    assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertTrue(i.getDataString().endsWith("5.20.0.apk"));
  }

  @Test
  public void fetchDeviceAndSyncStoresTheDeviceAndBindsIt() throws IOException {
    // refreshInterval 3600 keeps the regular loop from refreshing during the test, so the explicit
    // fetchDeviceAndSync is what picks up the pairing.
    launchSynced("{\"refreshInterval\":3600}");
    String c = pairingCode();
    op("POST", "op/pair?code=" + c, "");
    vm.fetchDeviceAndSync();
    // pairedState true and the stored device marked paired show that the fetch both bound and
    // stored the device.
    assertTrue(await(() -> vm.pairedState.get(), 10000));
    assertTrue(store.getDevice().paired);
  }
}
