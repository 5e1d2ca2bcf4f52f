package shots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** Overlay on a slide that shows a stored shot of its page with a caption. It owns the bitmap. */
public class ShotPlaceholder {
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

  private final FrameLayout root;
  private final ImageView image;
  private final TextView caption;
  private Bitmap bitmap;

  public ShotPlaceholder(Context context) {
    root = new FrameLayout(context);
    image = new ImageView(context);
    image.setScaleType(ImageView.ScaleType.FIT_XY);
    caption = new TextView(context);
    caption.setTextColor(Color.WHITE);
    caption.setBackgroundColor(0x99000000);
    caption.setPadding(16, 8, 16, 8);
    root.addView(image, new FrameLayout.LayoutParams(MATCH, MATCH));
    root.addView(caption, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM | Gravity.END));
  }

  /** Puts the overlay on top of the given slide view. */
  public void attachTo(ViewGroup parent) {
    if (root.getParent() != parent) {
      if (root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
      parent.addView(root, new ViewGroup.LayoutParams(MATCH, MATCH));
    }
    root.bringToFront();
  }

  public boolean hasImage() {
    return bitmap != null;
  }

  /** Shows the shot, taking it over; false (and the shot recycled) when not attached. */
  public boolean display(Bitmap shot, String text) {
    if (root.getParent() == null) {
      shot.recycle();
      return false;
    }
    Bitmap old = bitmap;
    bitmap = shot;
    image.setImageBitmap(shot);
    if (old != null && old != shot) old.recycle();
    setCaption(text);
    root.setVisibility(View.VISIBLE);
    return true;
  }

  public void redisplay() {
    if (bitmap != null) root.setVisibility(View.VISIBLE);
  }

  public void setCaption(String text) {
    caption.setText(text);
    caption.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
  }

  /** Hides the overlay and keeps the image for a later redisplay. */
  public void dismiss() {
    root.setVisibility(View.GONE);
  }

  /** Removes the overlay and frees the image. */
  public void release() {
    if (root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
    image.setImageDrawable(null);
    if (bitmap != null) bitmap.recycle();
    bitmap = null;
  }
}
