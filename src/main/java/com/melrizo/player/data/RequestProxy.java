/*
 * Wraps a Retrofit client for the management server. Each public method calls one endpoint of Api
 * and passes the resulting Single through wrap, which replaces any error with the exception built
 * by convert. Update methods send a small JSON body: a volume and brightness map, a one-key map or
 * a feature object. The base URL is read from settings once, in the constructor, so a changed URL
 * needs a new instance.
 */
package com.melrizo.player.data;

import com.google.gson.Gson;
import com.melrizo.player.data.remote.RetrofitException;
import com.melrizo.player.data.remote.RetrofitException.ErrorBody;
import com.melrizo.player.data.remote.RetrofitException.Kind;
import com.melrizo.player.util.DeviceIds;
import com.melrizo.player.vo.AutoPairData;
import com.melrizo.player.vo.Command;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRest;
import com.melrizo.player.vo.EsperDeviceRes;
import com.melrizo.player.vo.EsperInfo;
import com.melrizo.player.vo.ScreenInfo;
import com.melrizo.player.vo.UpdateDeviceFeature;

import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import store.AppSettings;

/**
 * The management server API. Failures come out as RetrofitException (404: cause
 * NoSuchElementException) or, for HTTP 409, UuidCollisionExhaustedException.
 */
public class RequestProxy {
  /**
   * Retrofit generates this interface's implementation, Gson converts the bodies, and the RxJava3
   * adapter returns each call as a Single.
   */
  interface Api {
    /**
     * getDeviceByUuid uses this POST and sends the pairing flag and the MAC address as query
     * parameters.
     */
    @POST("devices/{uuid}")
    Single<DeviceRest> register(@Path("uuid") String uuid,
        @Query("requiresPairing") boolean requiresPairing, @Query("mac") String mac);

    @GET("devices/{uuid}")
    Single<DeviceRest> device(@Path("uuid") String uuid);

    @PUT("devices/{uuid}")
    Single<DeviceRest> update(@Path("uuid") String uuid, @Body Object changes);

    /**
     * Uses the same PUT path as update, but the reply is read as EsperDeviceRes.
     */
    @PUT("devices/{uuid}")
    Single<EsperDeviceRes> updateEsper(@Path("uuid") String uuid, @Body Object changes);

    @POST("autopair")
    Single<DeviceRest> autoPair(@Body AutoPairData data);

    @GET("configs")
    Single<List<DeviceConfig>> configs();

    @GET("devices/{uuid}/commands")
    Single<List<Command>> commands(@Path("uuid") String uuid);

    @POST("devices/{uuid}/commands/{id}")
    Single<Object> commandResult(@Path("uuid") String uuid, @Path("id") String id,
        @Body Object result);

    @GET("version")
    Single<String> latestVersion();
  }

  private final Api api;

  public RequestProxy(AppSettings settings) {
    // Retrofit requires the base URL to end with "/" so that the relative endpoint paths resolve
    // against it.
    api = new Retrofit.Builder()
        .baseUrl(settings.getApiBaseUrl())
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api.class);
  }

  /**
   * This method registers the device with a POST rather than fetching it. The MAC address is read
   * when the method is called and is empty when no interface has one.
   */
  public Single<DeviceRest> getDeviceByUuid(String uuid, boolean requiresPairing) {
    return wrap(api.register(uuid, requiresPairing, DeviceIds.getMacAddress()));
  }

  public Single<DeviceRest> getDevice(String uuid) {
    return wrap(api.device(uuid));
  }

  public Single<DeviceRest> autoPair(AutoPairData data) {
    return wrap(api.autoPair(data));
  }

  public Single<DeviceRest> updateDeviceFeature(String uuid, UpdateDeviceFeature feature) {
    return wrap(api.update(uuid, feature));
  }

  public Single<DeviceRest> updateDeviceSettings(String uuid, int volume, int brightness) {
    // Both values go in one PUT body; for example, 40 and 80 send a map with "volume" 40 and
    // "brightness" 80.
    return wrap(api.update(uuid, Map.of("volume", volume, "brightness", brightness)));
  }

  public Single<DeviceRest> updateDisplayMode(String uuid, int mode) {
    return wrap(api.update(uuid, singleField("displayMode", mode)));
  }

  public Single<DeviceRest> updateDeviceName(String uuid, String name) {
    return wrap(api.update(uuid, singleField("deviceName", name)));
  }

  public Single<DeviceRest> updateScreenInfo(String uuid, ScreenInfo info) {
    return wrap(api.update(uuid, singleField("screenInfo", info)));
  }

  public Single<EsperDeviceRes> updateEsperInfo(String uuid, EsperInfo info) {
    // Only the Esper device id is sent, under the key "esperDeviceId", so info must be non-null.
    return wrap(api.updateEsper(uuid, singleField("esperDeviceId", info.deviceId)));
  }

  public Single<List<DeviceConfig>> getDeviceConfigs() {
    return wrap(api.configs());
  }

  public Single<List<Command>> getCommands(String uuid) {
    return wrap(api.commands(uuid));
  }

  public Single<Object> sendCommandResult(String uuid, String commandId, String result) {
    return wrap(api.commandResult(uuid, commandId, singleField("result", result)));
  }

  public Single<String> getLatestVersion() {
    return wrap(api.latestVersion());
  }

  private static Map<String, Object> singleField(String key, Object value) {
    return Collections.singletonMap(key, value);
  }

  /**
   * onErrorResumeNext leaves successful values unchanged and swaps each failure for the converted
   * exception when the failure happens.
   */
  private static <T> Single<T> wrap(Single<T> call) {
    return call.onErrorResumeNext(e -> Single.error(convert(e)));
  }

  /**
   * Traced example: a 500 with body {"error":500} gives Kind.HTTP, getErrorBody().error 500 and
   * the HttpException as cause. A 404 gets a new NoSuchElementException as cause instead. A 409 is
   * checked first and becomes UuidCollisionExhaustedException. An IOException becomes NETWORK, and
   * anything else becomes UNEXPECTED.
   */
  private static Throwable convert(Throwable e) {
    if (e instanceof HttpException) {
      int code = ((HttpException) e).code();
      if (code == HttpURLConnection.HTTP_CONFLICT) {
        return new UuidCollisionExhaustedException(e);
      }
      return new RetrofitException(Kind.HTTP, parseBody((HttpException) e),
          code == HttpURLConnection.HTTP_NOT_FOUND ? new NoSuchElementException("not found") : e);
    }
    return new RetrofitException(e instanceof IOException ? Kind.NETWORK : Kind.UNEXPECTED, null, e);
  }

  private static ErrorBody parseBody(HttpException e) {
    try {
      // Any failure here, such as a missing error body or text that is not JSON, returns null, so
      // callers must null-check getErrorBody.
      return new Gson().fromJson(e.response().errorBody().string(), ErrorBody.class);
    } catch (Exception ignored) {
      return null;
    }
  }
}
