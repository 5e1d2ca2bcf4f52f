package shots;

/** Checks on the luma grid of a frame: whether it is blank or flat, and its difference hash. */
public final class ImageHash {
  private static final double FLAT_VARIANCE = 8;

  /** A blank or flat frame: its lumas hardly vary. */
  public static boolean isDegenerate(int[] lumas, int w, int h) {
    return variance(lumas, w, h) < FLAT_VARIANCE;
  }

  public static double variance(int[] lumas, int w, int h) {
    int n = w * h;
    double sum = 0;
    double squares = 0;
    for (int i = 0; i < n; i++) {
      sum += lumas[i];
      squares += (double) lumas[i] * lumas[i];
    }
    double mean = sum / n;
    return squares / n - mean * mean;
  }

  /** A bit per horizontal neighbour pair (left brighter), folded into 64 bits by rotation. */
  public static long dHash(int[] lumas, int w, int h) {
    long hash = 0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x + 1 < w; x++) {
        hash = Long.rotateLeft(hash, 1) ^ (lumas[y * w + x] > lumas[y * w + x + 1] ? 1 : 0);
      }
    }
    return hash;
  }
}
