// Stand-in for the Esper device SDK (the client of the Esper device agent, not on this machine):
// answers as an enrolled agent would, with this device's ANDROID_ID and model.
package io.esper.devicesdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class EsperDeviceSDK {
  public interface Callback<T> {
    void onResponse(T response);

    void onFailure(Throwable t);
  }

  private final Context context;

  private EsperDeviceSDK(Context context) {
    this.context = context;
  }

  public static EsperDeviceSDK getInstance(Context context) {
    return new EsperDeviceSDK(context);
  }

  public void getEsperDeviceInfo(Callback<EsperDeviceInfo> callback) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    callback.onResponse(new EsperDeviceInfo(id, Build.MODEL));
  }
}
