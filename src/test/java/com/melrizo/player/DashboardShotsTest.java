/*
 * Robolectric tests for dashboard shots, run with native graphics so WebView frames have real
 * pixels. On a paired web slide, frames are judged flat, stored, then skipped when unchanged.
 * After an offline restart the stored shot is shown with a caption that turns stale on a page
 * error. Two more tests check ImageHash and ShotStore directly. The shadow S makes
 * WebView.setFrame run View's own setFrame, so the view takes the size of its layout.
 */
package com.melrizo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static shots.ImageHash.*;
import static shots.ShotStore.*;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.*;
import shots.ShotStore;

/** Dashboard shots through a dashboard slide, and the hash and store rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DashboardShotsTest.S.class)
public class DashboardShotsTest extends PlayerHarness {
  ViewGroup v;
  WebView w;

  @Test
  public void shotIsStoredThenShownWhileLoadingAndMarkedStaleOnError() throws Exception {
    launch();
    op("POST", "op/pair?code=" + pairingCode(), "[{\"type\":\"advancedWeb\",\"url\":\"http://localhost/p\"}]");
    show();
    // The bare WebView's frame is logged as degenerate. A gradient background then makes the next
    // frame get stored, and the third, identical frame is skipped.
    page("[1,\"\"]", "degenerate");
    w.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {-1, 0}));
    page("[2,\"\"]", "shot WRITTEN");
    page("[3,\"\"]", "shot unchanged");
    // Restarting offline, the stored shot must be overlaid with the offline caption built from
    // formatAge.
    controller.pause().stop().destroy();
    setOnline(false);
    launch();
    show();
    assertTrue(await(() -> caption().equals("offline · last refreshed just now"), 5000));
    page("[0,\"net\"]", "Dashboard error");
    // After an error the caption switches to formatStaleAge's "at HH:MM" form.
    assertTrue(caption().startsWith("not updating · last refreshed at "));
  }

  @Test
  public void flatFramesAreDegenerateAndDHashTellsPicturesApart() {
    int[] a = new int[81], b = new int[81];
    // A single 9 among 81 zeros has mean 1/9 and variance 1 - 1/81 ≈ 0.99, below the flat limit of
    // 8.
    a[40] = 9;
    assertTrue(isDegenerate(a, 9, 9));
    for (int i = 0; i < 81; i++) {
      // Each row of a rises 0, 20 … 160 and each row of b falls, giving a variance of 400 × 60/9 ≈
      // 2667. a never has a brighter left pixel, so its hash is 0, while b sets all 72 pair bits
      // and ends non-zero.
      a[i] = i % 9 * 20;
      b[i] = 160 - a[i];
    }
    assertFalse(isDegenerate(a, 9, 9));
    assertNotEquals(dHash(a, 9, 9), dHash(b, 9, 9));
  }

  @Test
  public void storeSkipsUnchangedHashFindsTheZoneThatFitsAndFormatsAges() {
    ShotStore s = get(RuntimeEnvironment.getApplication());
    byte[] p = {1};
    // The same hash 5 at 100x200 is refused, and hash 6 replaces the file. 200x300 (aspect 0.67)
    // is nearer 0.5 than 3, and 500x200 (2.5) is nearer 3.
    assertTrue(s.save("d", 100, 200, p, 5, 1));
    assertFalse(s.save("d", 100, 200, p, 5, 2));
    assertTrue(s.save("d", 100, 200, p, 6, 3));
    assertTrue(s.save("d", 300, 100, p, 6, 4));
    assertEquals(3, s.find("d", 100, 200).capturedAt);
    assertEquals(3, s.find("d", 200, 300).capturedAt);
    assertEquals(4, s.find("d", 500, 200).capturedAt);
    assertNull(s.find("e", 100, 200));
    // t is a fixed "now" and m one minute. 1439 minutes is the last "h" value and under a day, so
    // formatStaleAge gives a clock time; 1440 minutes turns into days.
    long t = 1L << 40, m = 60_000;
    assertNull(formatAge(0, t));
    assertEquals("just now", formatAge(t - m + 1, t));
    assertEquals("59 min ago", formatAge(t - 59 * m, t));
    assertEquals("23 h ago", formatAge(t - 1439 * m, t));
    assertEquals("2 d ago", formatAge(t - 2880 * m, t));
    assertTrue(formatStaleAge(t - 1439 * m, t).matches("at \\d\\d:\\d\\d"));
    assertEquals("1 d ago", formatStaleAge(t - 1440 * m, t));
  }

  void show() {
    // The slide's view v is the first child of the first child of R.id.content, and it counts as
    // found once it has a width.
    await(() -> (v = at(at(activity.findViewById(R.id.content)))) != null && v.getWidth() > 0, 10000);
    w = (WebView) at(v);
    w.requestLayout();
    // Ends the page load by hand so the player evaluates its script. The last script callback is
    // where page() feeds results.
    shadowOf(w).getWebViewClient().onPageFinished(w, "");
    await(() -> shadowOf(w).getLastEvaluatedJavascriptCallback() != null, 3000);
  }

  void page(String js, String log) {
    // Hands js to the player as the script's result, then waits for a "Player" log line containing
    // the expected text.
    shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(js);
    assertTrue(log, await(() -> ShadowLog.getLogsForTag("Player").stream().anyMatch(l -> l.msg.contains(log)), 5000));
  }

  String caption() {
    View p = v.getChildAt(v.getChildCount() - 1);
    // The overlay, when present, is v's last child, and its child 1 is the caption TextView added
    // after the image.
    return p == w ? "" : ((TextView) ((ViewGroup) p).getChildAt(1)).getText().toString();
  }

  static ViewGroup at(View g) {
    return g instanceof ViewGroup && ((ViewGroup) g).getChildCount() > 0 ? (ViewGroup) ((ViewGroup) g).getChildAt(0) : null;
  }

  /** WebView whose frame follows its layout. */
  @Implements(WebView.class)
  public static class S extends ShadowWebView {
    @RealObject WebView r;

    @Implementation
    protected boolean setFrame(int a, int b, int c, int d) {
      return Reflector.reflector(F.class, r).setFrame(a, b, c, d);
    }
  }

  @ForType(View.class)
  interface F {
    @Direct
    boolean setFrame(int a, int b, int c, int d);
  }
}
