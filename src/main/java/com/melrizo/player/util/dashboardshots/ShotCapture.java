/*
 * Samples a WebView's on-screen pixels through static helpers: rotation() and locate() find how
 * the view is turned and where it sits, capture() copies that window region with PixelCopy,
 * unrotate() turns the copy upright, and lumaGrid() reduces it to a 9x9 grid of mean lumas;
 * decode() and encode() convert image bytes.
 */
package com.melrizo.player.util.dashboardshots;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

/** Captures a WebView's screen region (PixelCopy), turns it upright, grids and codes shots. */
public final class ShotCapture {
  private static final int GRID = 9;

  /** Gets the frame, or null when there is none, on the main thread. */
  public interface Result {
    void onFrame(Bitmap frame);
  }

  /** The WebView's rotation on screen (its own and its parents'), 0-359. */
  public static int rotation(WebView webView) {
    float angle = 0;
    for (View v = webView; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      angle += v.getRotation();
    }
    // The sum may be negative or past 360, so it is brought into range: -90 gives (-90 + 360) %
    // 360 = 270.
    return (Math.round(angle) % 360 + 360) % 360;
  }

  /** The WebView's visible rectangle in the window; empty when off screen. */
  public static Rect locate(WebView webView, View decorView) {
    Rect rect = new Rect();
    // Clipping to the decor view keeps PixelCopy inside the window; a view with no visible part
    // gives an empty rectangle.
    if (!webView.getGlobalVisibleRect(rect) || !rect.intersect(0, 0, decorView.getWidth(), decorView.getHeight())) {
      rect.setEmpty();
    }
    return rect;
  }

  public static void capture(Window window, Rect rect, Result result) {
    if (window == null || rect.isEmpty()) {
      result.onFrame(null);
      return;
    }
    Bitmap frame = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
    try {
      PixelCopy.request(window, rect, frame, code -> {
        // On failure the bitmap is recycled and null reported, so the callback owns a frame only
        // on success.
        if (code != PixelCopy.SUCCESS) frame.recycle();
        result.onFrame(code == PixelCopy.SUCCESS ? frame : null);
      }, new Handler(Looper.getMainLooper()));
    } catch (IllegalArgumentException noSurface) {
      // Thrown when the window has no surface; null is then reported synchronously instead of
      // through the handler.
      frame.recycle();
      result.onFrame(null);
    }
  }

  public static Bitmap decode(byte[] image, int width, int height) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
    // Undecodable bytes give null, and a bitmap already of the wanted size is returned as is; only
    // other sizes are rescaled.
    if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) return bitmap;
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
    if (scaled != bitmap) bitmap.recycle();
    return scaled;
  }

  /** The frame upright; a new bitmap recycles the input. */
  public static Bitmap unrotate(Bitmap frame, int angle) {
    if (frame == null || angle % 360 == 0) return frame;
    Matrix matrix = new Matrix();
    matrix.postRotate(-angle);
    Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    if (upright != frame) frame.recycle();
    return upright;
  }

  /** The mean luma of each cell of a gridSize() square grid. */
  public static int[] lumaGrid(Bitmap bitmap) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // Smaller bitmaps would leave some cells without pixels, and the mean below would divide by
    // zero.
    if (w < GRID || h < GRID) return null;
    long[] sums = new long[GRID * GRID];
    int[] counts = new int[GRID * GRID];
    int[] row = new int[w];
    for (int y = 0; y < h; y++) {
      bitmap.getPixels(row, 0, w, 0, y, w, 1);
      for (int x = 0; x < w; x++) {
        // With w = 90, x = 45 falls in column 45 * 9 / 90 = 4; the row adds its index times 9.
        int cell = y * GRID / h * GRID + x * GRID / w;
        int p = row[x];
        // Luma weights 0.299, 0.587 and 0.114 are scaled by 1000 to stay integral; the factor is
        // removed again below.
        sums[cell] += 299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p);
        counts[cell]++;
      }
    }
    int[] grid = new int[GRID * GRID];
    for (int i = 0; i < grid.length; i++) {
      // A pure white cell averages 255000 / 1000 = 255.
      grid[i] = (int) (sums[i] / (counts[i] * 1000L));
    }
    return grid;
  }

  public static int gridSize() {
    return GRID;
  }

  public static byte[] encode(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? out.toByteArray() : null;
  }
}
