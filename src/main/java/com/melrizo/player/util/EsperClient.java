/*
 * Adapts the Esper SDK's callback-based device lookup into an Observable. Each subscription makes
 * its own SDK request, and the success callback copies the id and name into an EsperInfo.
 */
package com.melrizo.player.util;

import android.content.Context;

import com.melrizo.player.vo.EsperInfo;

import io.esper.devicesdk.EsperDeviceInfo;
import io.esper.devicesdk.EsperDeviceSDK;
import io.reactivex.rxjava3.core.Observable;

/** Reads this device's info from the Esper device agent. */
public class EsperClient {
  private final Context context;

  public EsperClient(Context context) {
    this.context = context;
  }

  /** Emits the agent's device info once, or the agent's error. */
  public Observable<EsperInfo> observeEsperInfo() {
    // Observable.create runs this lambda once per subscriber. Events that arrive after disposal
    // are dropped, and a late error goes to the global Rx error handler installed in App.
    return Observable.create(emitter -> EsperDeviceSDK.getInstance(context)
        .getEsperDeviceInfo(new EsperDeviceSDK.Callback<EsperDeviceInfo>() {
          @Override
          public void onResponse(EsperDeviceInfo response) {
            EsperInfo info = new EsperInfo();
            info.deviceId = response.getDeviceId();
            info.deviceName = response.getDeviceName();
            // onNext followed by onComplete, so a successful lookup delivers exactly one item.
            emitter.onNext(info);
            emitter.onComplete();
          }

          @Override
          public void onFailure(Throwable t) {
            emitter.onError(t);
          }
        }));
  }
}
