package source;

import android.content.Context;

/**
 * The application context that the device classes work in.
 */
public class DataSource {
  private final Context context;

  public DataSource(Context context) {
    this.context = context.getApplicationContext();
  }

  public Context getContext() {
    return context;
  }
}
