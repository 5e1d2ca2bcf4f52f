/*
 * Robolectric tests that drive the main activity against the harness's test server. They cover
 * pairing with a web slide, unpairing, device updates by PUT, local and secondary content, account
 * expiry, media caching, screen-on and an offline start. Most tests start with paired(), which
 * waits for a first good sync before pairing, and then check what R.id.content and R.id.message
 * show.
 */
package com.melrizo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.melrizo.player.util.LocalContentStore;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playback.PlaylistPreloader;

import storage.LocalStore;

/** Binding by the device loop and showPlayer's priorities; screen-on and getStatusInfo. */
@RunWith(RobolectricTestRunner.class)
public class BindingTest extends PlayerHarness {
  /**
   * One advanced web slide, used as the pairing body and as local or secondary slides.
   */
  static final String WEB = "[{\"type\":\"advancedWeb\",\"url\":\"http://localhost/x\"}]";
  String code;

  Fragment frag() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.content);
  }

  Fragment paired() throws IOException {
    launch();
    code = pairingCode();
    // syncState 1 is a successful sync, and the message must then be empty before pairing.
    await(() -> vm.getStatusInfo() != null && vm.getStatusInfo().syncState == 1, 10000);
    assertEquals("", text(R.id.message));
    op("POST", "op/pair?code=" + code, WEB);
    await(() -> frag() != null, 10000);
    return frag();
  }

  void put(String json) throws IOException {
    // Updates the device's fields on the test server, addressed by the UUID the player holds.
    op("PUT", "devices/" + vm.getDevice().UUID, json);
  }

  @Test
  public void pairedContentShowsAndUnpairingBringsThePairingScreenBack() throws IOException {
    assertTrue(paired() instanceof DisplayFragment);
    op("POST", "op/unpair?code=" + code, null);
    assertTrue(await(() -> frag() == null && activity.findViewById(R.id.pairing_panel).isShown(), 10000));
    assertEquals(code, text(R.id.pairing_code));
  }

  @Test
  public void onlyPlayerOrAssignmentChangesReloadTheContent() throws IOException {
    Fragment f = paired();
    // A change to lastUpdateDate and contentTag alone must keep the same fragment instance; only a
    // new pairing with slides replaces it.
    put("{\"lastUpdateDate\":7,\"contentTag\":\"t\"}");
    assertTrue(await(() -> vm.getDevice().lastUpdateDate == 7, 5000));
    assertSame(f, frag());
    op("POST", "op/pair?code=" + code, WEB);
    assertTrue(await(() -> frag() != f, 5000));
  }

  @Test
  public void expiryBeatsLocalAndSecondaryContentWhichBeatThePlayerStatus() throws IOException {
    Fragment f = paired();
    put("{\"preloadPlaylist\":{\"media\":[\"" + base + "media/missing.mp4\"]},\"lastUpdateDate\":2}");
    assertTrue(await(() -> text(R.id.message).endsWith(": Downloading content 0%"), 5000));
    assertSame(f, frag());
    assertTrue(activity.findViewById(R.id.download_progress).isShown());
    // The device flag hides the progress bar, and setDownloadingStatus(true) then shows it again
    // without any wait.
    put("{\"isDownloadingStatusDisabled\":true}");
    assertTrue(await(() -> !activity.findViewById(R.id.download_progress).isShown(), 5000));
    vm.setDownloadingStatus(true);
    assertTrue(activity.findViewById(R.id.download_progress).isShown());
    put("{\"secondarySlides\":" + WEB + "}");
    assertTrue(await(() -> frag() != f, 5000));
    Fragment g = frag();
    // Writing slides straight to the local content store also causes a reload.
    new LocalContentStore(activity).prefs.edit().putString("slides", WEB).commit();
    assertTrue(await(() -> frag() != g, 5000));
    // accountExpired removes the content fragment and shows the expiry message.
    put("{\"accountExpired\":true,\"lastUpdateDate\":1}");
    assertTrue(await(() -> frag() == null, 5000));
    assertEquals("Account expired", text(R.id.message));
  }

  @Test
  public void contentReplacesTheStatusViewOnceTheMediaIsCached() throws IOException {
    paired();
    String media = base + "media/missing-late.mp4";
    put("{\"preloadPlaylist\":{\"media\":[\"" + media + "\"]},\"lastUpdateDate\":2}");
    assertTrue(await(() -> text(R.id.message).endsWith("%"), 5000));
    // Creating the file the preloader uses for this URL counts as cached media, so the status
    // message clears.
    assertTrue(PlaylistPreloader.fileFor(media).createNewFile());
    assertTrue(await(() -> text(R.id.message).isEmpty(), 5000));
  }

  @Test
  public void screenOnReloadsAndStatusInfoFollowsTheSync() throws IOException {
    Fragment f = paired();
    activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    assertTrue(await(() -> frag() != f, 2000));
    // syncState followed by playerStatus must read "1 0 ". Stopping the server then turns the sync
    // state to 2.
    assertEquals("1 0 ", vm.getStatusInfo().syncState + " " + vm.getStatusInfo().playerStatus);
    server.stop();
    assertTrue(await(() -> vm.getStatusInfo().syncState == 2, 5000));
  }

  @Test
  public void offlineWithUncachedMediaTheStatusViewWaitsForTheNetwork() {
    Gson g = new Gson();
    LocalStore s = new LocalStore(RuntimeEnvironment.getApplication());
    // Seeds the store before launch so the app starts paired with uncached preload media. Gson
    // reads the unquoted JSON leniently.
    s.saveDeviceRequest(g.fromJson("{_id:r,UUID:u,pairingCode:'1',autoPairingUrl:p}", DeviceRequest.class));
    s.saveDevice(g.fromJson("{paired:true,assignmentId:a,deviceName:D,preloadPlaylist:{media:[x]},slides:"
        + WEB + "}", Device.class)).blockingGet();
    setOnline(false);
    launch();
    // With the network off, the message must say it is waiting for the network, and no content
    // fragment may appear.
    activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    assertTrue(await(() -> text(R.id.message).equals("D: Waiting for the network to download content (0%)"), 2000));
    assertNull(frag());
  }
}
