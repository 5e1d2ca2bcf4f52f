package com.melrizo.player.util.provisioning;

import android.content.Context;

import com.google.gson.Gson;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.AppLog;
import com.melrizo.player.vo.DeviceConfig;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import source.DataSource;

import storage.LocalStore;

import store.AppSettings;

/**
 * Provisions a paired device: on start and refresh it fetches the server's device configs and,
 * when the first one differs from the stored config, stores it (with its positive slide duration
 * and API timeout, as the view model does) and tells the listener.
 */
public class ProvisioningController {
  public interface Listener {
    void onConfigChanged();
  }

  private final AppSettings settings;
  private final LocalStore store;
  private final RequestProxy requestProxy;
  private final Listener listener;
  private String uuid;
  private Disposable disposable;

  public ProvisioningController(Context context, DataSource dataSource, AppSettings settings,
      LocalStore store, RequestProxy requestProxy, Listener listener) {
    this.settings = settings;
    this.store = store;
    this.requestProxy = requestProxy;
    this.listener = listener;
  }

  /** An unpaired device is not provisioned: that stops it. */
  public void start(String uuid, boolean paired) {
    if (!paired) {
      stop();
      return;
    }
    this.uuid = uuid;
    refresh();
  }

  public void refresh() {
    if (uuid == null) {
      return;
    }
    if (disposable != null) {
      disposable.dispose();
    }
    disposable = requestProxy.getDeviceConfigs()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onConfigs, error -> AppLog.info("Provisioning::refresh " + error));
  }

  private void onConfigs(List<DeviceConfig> configs) {
    DeviceConfig config = configs.isEmpty() ? null : configs.get(0);
    Gson gson = new Gson();
    if (config == null || gson.toJson(config).equals(gson.toJson(store.getDeviceConfig()))) {
      return;
    }
    store.saveDeviceConfig(config);
    if (config.getSlideDuration() > 0) {
      settings.setSlideDuration(config.getSlideDuration());
    }
    if (config.getApiTimeout() > 0) {
      settings.setApiTimeout(config.getApiTimeout());
    }
    listener.onConfigChanged();
  }

  public void stop() {
    uuid = null;
    if (disposable != null) {
      disposable.dispose();
      disposable = null;
    }
  }
}
