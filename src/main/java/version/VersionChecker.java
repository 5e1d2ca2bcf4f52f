package version;

import android.content.Context;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.updater.AppVersionLatestEx;
import com.melrizo.player.util.AppUtils;

import io.reactivex.rxjava3.core.Single;

/**
 * Asks the server for the latest app version; fails with AppVersionLatestEx when the current
 * version is not older.
 */
public class VersionChecker {
  private final RequestProxy requestProxy;

  public VersionChecker(RequestProxy requestProxy) {
    this.requestProxy = requestProxy;
  }

  public Single<String> getLatestVersion(Context context, String current) {
    return requestProxy.getLatestVersion().flatMap(latest ->
        AppUtils.compareVersions(current, latest) < 0
            ? Single.just(latest) : Single.error(new AppVersionLatestEx(latest)));
  }
}
