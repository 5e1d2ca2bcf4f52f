/*
 * Keeps the pairing request, device, device config, orientation and auto-update settings in one
 * private SharedPreferences file, with the objects stored as Gson JSON strings. Writes use apply,
 * so the in-memory values change at once and the disk write follows later; clear uses commit.
 * Saving a device goes through an RxJava Single, so observers of observeDevice see each saved
 * device after the stored one.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRequest;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Stored device data (SharedPreferences, JSON through Gson): pairing request, device, config,
 * orientation and auto-update settings. observeDevice emits the stored device and each later save.
 */
public class LocalStore {
  private final SharedPreferences prefs;
  private final Gson gson = new Gson();
  /**
   * Carries only devices saved after a subscriber joins; observeDevice puts the stored one in
   * front.
   */
  private final PublishSubject<Device> devices = PublishSubject.create();

  public LocalStore(Context context) {
    prefs = context.getSharedPreferences("local_store", Context.MODE_PRIVATE);
  }

  private <T> T read(String key, Class<T> type) {
    // A missing key gives a null string, which Gson turns into null.
    return gson.fromJson(prefs.getString(key, null), type);
  }

  private void write(String key, Object value) {
    prefs.edit().putString(key, gson.toJson(value)).apply();
  }

  public DeviceRequest getDeviceRequest() {
    return read("deviceRequest", DeviceRequest.class);
  }

  public void saveDeviceRequest(DeviceRequest request) {
    write("deviceRequest", request);
  }

  public Device getDevice() {
    return read("device", Device.class);
  }

  public Single<Device> saveDevice(Device device) {
    // Lazy: nothing is written or emitted until the Single is subscribed, as the tests do with
    // blockingGet.
    return Single.fromCallable(() -> {
      write("device", device);
      devices.onNext(device);
      return device;
    });
  }

  public Observable<Device> observeDevice() {
    // Maybe.fromCallable completes empty when no device is stored, so then only later saves are
    // emitted.
    return devices.startWith(Maybe.fromCallable(this::getDevice));
  }

  public DeviceConfig getDeviceConfig() {
    DeviceConfig config = read("deviceConfig", DeviceConfig.class);
    // Never null: a missing config becomes a default DeviceConfig.
    return config != null ? config : new DeviceConfig();
  }

  public void saveDeviceConfig(DeviceConfig config) {
    write("deviceConfig", config);
  }

  public String getOrientation() {
    return prefs.getString("orientation", "");
  }

  public void setOrientation(String orientation) {
    prefs.edit().putString("orientation", orientation).apply();
  }

  public AutoUpdate getAutoUpdate() {
    AutoUpdate update = read("autoUpdate", AutoUpdate.class);
    return update != null ? update : AutoUpdate.autoUpdateDefault();
  }

  public void setAutoUpdate(AutoUpdate update) {
    write("autoUpdate", update);
  }

  public Completable clear() {
    // Lazy like saveDevice. commit writes synchronously, and observers of the device get no
    // emission.
    return Completable.fromAction(() -> prefs.edit().clear().commit());
  }
}
