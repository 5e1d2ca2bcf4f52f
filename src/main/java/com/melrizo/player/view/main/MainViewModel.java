/*
 * Drives the main player screen of a device. It loads the cached device, pairing request and
 * config from local storage, then chooses between standalone content, player content, a pairing
 * code or an error. That choice is updated as stored device updates, network, power, screen and
 * sync events arrive. start() registers receivers and listeners, subscribes to the stored device,
 * and either shows a connection error or begins the server session; stop() disposes and
 * unregisters the same pieces. Server calls run on io schedulers and their results return on the
 * main thread, where the fields are changed. Most callbacks return early when isForeground is
 * false, so events between stop() and start() are dropped.
 */
package com.melrizo.player.view.main;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableFloat;

import app.Analytics;
import app.SilentErrorConsumer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melrizo.player.App;
import com.melrizo.player.R;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.UuidCollisionExhaustedException;
import com.melrizo.player.data.WorkerController;
import com.melrizo.player.data.remote.RetrofitException;
import com.melrizo.player.data.updater.AppVersionLatestEx;
import com.melrizo.player.data.updater.UpdateAppWorker;
import com.melrizo.player.util.AppLog;
import com.melrizo.player.util.AppUpdater;
import com.melrizo.player.util.AppUtils;
import com.melrizo.player.util.ComManager;
import com.melrizo.player.util.ConfigAssets;
import com.melrizo.player.util.ConnectionMonitor;
import com.melrizo.player.util.DeviceIds;
import com.melrizo.player.util.DeviceInfoReporter;
import com.melrizo.player.util.EsperClient;
import com.melrizo.player.util.LocalContentStore;
import com.melrizo.player.util.NetworkUtil;
import com.melrizo.player.util.RestartHelper;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.util.TextCodec;
import com.melrizo.player.util.provisioning.ProvisioningController;
import com.melrizo.player.util.synctime.client.Host;
import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.view.base.BaseViewModel;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.AutoPairData;
import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.CommandExecution;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRequest;
import com.melrizo.player.vo.DeviceRest;
import com.melrizo.player.vo.DisplayStandaloneData;
import com.melrizo.player.vo.ErrorObject;
import com.melrizo.player.vo.EsperDeviceRes;
import com.melrizo.player.vo.EsperInfo;
import com.melrizo.player.vo.LaunchReason;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.Playlists;
import com.melrizo.player.vo.PowerByMelriZo;
import com.melrizo.player.vo.UpdateDeviceFeature;

import command.CommandCallback;
import command.CommandRepository;

import content.ContentSource;

import control.RemoteControl;

import display.DisplayController;
import display.MirrorManager;

import java.security.cert.CertificateNotYetValidException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kiosk.KioskAppLauncher;
import kiosk.KioskManager;
import kiosk.KioskPolicy;

import local.LocalContentSource;

import player.PlayerController;

import playback.AppStateTracker;
import playback.PlaylistPreloader;
import playback.PreloadTask;

import receiver.ConnectivityReceiver;
import receiver.PowerReceiver;

import remote.RemoteMonitor;

import rules.AppRule;
import rules.KioskRules;
import rules.LockRule;
import rules.SettingsRule;

import screen.DisplayStatus;
import screen.PlayerStatusMonitor;
import screen.ScreenController;

import screenshare.ScreenShareConfig;
import screenshare.ScreenShareRepository;

import secondary.SecondaryContentSource;

import session.SessionTimer;

import source.DataSource;

import status.StatusInfo;

import storage.LocalStore;

import store.AppSettings;
import store.UuidProvider;

import syncplay.SyncPlayListener;
import syncplay.SyncPlayManager;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;

import ui.MainView;

import version.VersionChecker;

/**
 * Acts as the listener for the receivers and controllers built in the constructor and for the
 * app-wide sync play manager and state tracker. Most callbacks funnel into refreshState,
 * refreshView or showPlayer, so the screen decision is made in one place.
 */
public class MainViewModel extends BaseViewModel<MainView>
  implements RemoteControl.Listener, ConnectivityReceiver.Listener,
  ProvisioningController.Listener, ContentSource.Listener, SyncPlayListener,
  AppStateTracker.Listener, ConnectionMonitor.Listener,
  PlayerStatusMonitor.Listener, WorkerController.Listener,
  PowerReceiver.Listener, MirrorManager.Listener {

  /**
   * True only between start() and stop(). It guards the callbacks, bindDevice and runAppWorking,
   * so view updates and worker starts do not happen while the screen is in the background.
   */
  private boolean isForeground;
  /**
   * Sampled directly in start() and afterwards changed only by onNetworkChange when the reported
   * value differs. It feeds isOfflineUnpaired, setOfflineTimer, checkNetworkAndStart and the
   * status updates.
   */
  private boolean isNetworkConnected;

  /**
   * pairedState is set true by showPaired and false by the pairing and unpaired screens. It is
   * also handed to WorkerController.WorkInfo, so the worker sees the same observable the layout
   * binds to.
   */
  public final ObservableBoolean pairedState = new ObservableBoolean();
  /**
   * Set to true both when an error is shown and when the pairing code is shown.
   */
  public final ObservableBoolean pairingRequired = new ObservableBoolean();
  public final ObservableBoolean contentVisible = new ObservableBoolean();

  /**
   * Indicates whether the offline message is visible.
   */
  public final ObservableBoolean offlineIndicatorVisible
      = new ObservableBoolean(false);

  /**
   * Filled from deviceRequest by showPairingScreen. The auto-pairing URL is copied only when the
   * showAutoPairingUrl resource flag is true.
   */
  public final ObservableField pairingCode = new ObservableField();
  public final ObservableField autoPairingUrl = new ObservableField();
  /**
   * Written only by onVersionCheckError when the app is already on the latest version;
   * getUpdateMessage reads it back with a String cast.
   */
  public final ObservableField updateMessage = new ObservableField();
  /**
   * Holds the ErrorObject currently shown; clearError resets it to null.
   */
  public final ObservableField errorObject = new ObservableField();
  /**
   * Fixed once in the constructor from AppUtils.isReady() and never updated afterwards in this
   * class.
   */
  public final ObservableBoolean isReady;

  /**
   * The same instance is handed to DisplayStatus and PlayerStatusMonitor, so their progress
   * updates reach the bound view directly.
   */
  public final ObservableFloat progress = new ObservableFloat(0.f);

  private final ConnectionMonitor networkMonitor;
  private final KioskManager kioskManager;

  /**
   * Loaded in create() and changed by setStandalone. When true, refreshView, refreshState and
   * bindDevice show standalone content instead of pairing or device content.
   */
  private boolean isStandalone;

  /**
   * Reset by resetState and onCleared.
   */
  public final SessionTimer sessionTimer = new SessionTimer();

  public final RemoteMonitor remoteMonitor;

  /**
   * A new random UUID for each instance. It keys this instance's registrations with remoteMonitor
   * and syncPlayManager, so stop() removes only its own entries, and it tags every log line.
   */
  public final String sessionId;

  private final UuidProvider uuidProvider;

  /**
   * Starts from the cached device config in create() and is replaced by applyDeviceConfig. It
   * feeds the interval, slide, timeout and sync getters and checkMinVersion.
   */
  private AppConfig appConfig;
  /**
   * Loaded in create() and replaced by applyDeviceRest. Its UUID is the key for most server calls
   * made here.
   */
  private DeviceRequest deviceRequest;

  private final VersionChecker versionChecker;
  private final PowerReceiver powerReceiver;

  private final AppSettings appSettings;
  private final RequestProxy requestProxy;

  private final EsperClient esperClient;
  private final Analytics analytics;

  /**
   * Latest bound device, null until the cache or the device observer supplies one. KioskRules
   * reads it through a lambda, so the rules always see the current value rather than a copy taken
   * at construction.
   */
  private Device device;
  /**
   * Overridden by setLaunchReason with any non-null value and sent to analytics by initAnalytics.
   */
  private String launchReason = LaunchReason.USER_OR_SYSTEM.getValue();

  private final ScreenController screenController;
  private final PlayerController playerController;
  private final ConnectivityReceiver connectivityReceiver;
  private final WorkerController workerController;
  private final ProvisioningController provisioningController;

  public final LocalContentSource localContentManager;
  public final ComManager comManager;
  public final ScreenShareRepository screenShareRepository;
  public final SecondaryContentSource secondaryContentManager;
  private final SyncPlayManager syncPlayManager;
  public final MirrorManager mirrorManager;
  public final DisplayController displayManager;

  /**
   * Resource flags read once in the constructor. requiresPairing gates provisioning, kiosk rules,
   * the network listener and isReadyToDisplay; the image and text flags pick the error style;
   * hasScreenshare enables the screenshare view.
   */
  private final boolean requiresPairing;
  private final boolean isImageDevice;
  private final boolean isTextDevice;
  private final boolean hasScreenshare;

  /**
   * All three of _id, pairingCode and autoPairingUrl must be non-empty. For example, a request
   * with an id and a code but an empty URL counts as no request, so startSessionOrPair falls back
   * to autoPairOrFetch.
   */
  private boolean hasPairingRequest() {
    return deviceRequest != null
        && !TextUtils.isEmpty(deviceRequest._id)
        && !TextUtils.isEmpty(deviceRequest.pairingCode)
        && !TextUtils.isEmpty(deviceRequest.autoPairingUrl);
  }

  /**
   * False while no device has been bound.
   */
  private boolean isPaired() {
    return device != null && device.isPaired();
  }

  private final DisplayStatus displayStatus;
  private final PlayerStatusMonitor playerStatus;

  /**
   * Used only in withFailureHandling, where it caps the 4-second retries of retryAfterDelay for
   * one device lookup.
   */
  private final int maxRetries = 15;

  /**
   * Each of these four handles is disposed before it is replaced, so at most one preload, device
   * observer, offline timer and auto-pair request is live at a time.
   */
  private Disposable preloadDisposable;
  private Disposable deviceDisposable;
  private Disposable timerDisposable;
  private Disposable autoPairDisposable;

  private final LocalStore prefs;
  private final AppStateTracker appStateTracker;

  /**
   * Builds the collaborators but loads no state; create() does that. The order matters:
   * screenController must exist before the player, worker and status objects that receive it,
   * comManager before DisplayStatus, and mirrorManager before KioskManager.
   */
  public MainViewModel(Context context,
      DataSource dataSource,
      LocalStore nonSecurePrefs,
      UuidProvider uuidProvider,
      RequestProxy requestProxy,
      VersionChecker versionChecker,
      AppSettings appSettings,
      ConnectionMonitor networkMonitor,
      EsperClient esperClient,
      CommandRepository commandRepository,
      ScreenShareRepository screenShareRepository,
      LocalContentStore localContentStore,
      Analytics analytics) {
    super(context, dataSource);

    sessionId = UUID.randomUUID().toString();
    AppLog.info("MainViewModel::init " + sessionId);

    this.prefs = nonSecurePrefs;
    this.uuidProvider = uuidProvider;
    this.requestProxy = requestProxy;
    this.versionChecker = versionChecker;
    this.appSettings = appSettings;
    this.networkMonitor = networkMonitor;
    this.esperClient = esperClient;
    this.analytics = analytics;

    screenController = new ScreenController(context);
    playerController = new PlayerController(context, analytics, dataSource, screenController);

    connectivityReceiver = new ConnectivityReceiver(dataSource, this);
    powerReceiver = new PowerReceiver(dataSource, this);

    workerController = new WorkerController(sessionId, commandRepository,
        requestProxy, nonSecurePrefs, dataSource, screenController,
        screenShareRepository,
        appSettings, this);

    this.screenShareRepository = screenShareRepository;

    provisioningController = new ProvisioningController(context,
        dataSource, appSettings, nonSecurePrefs, requestProxy, this);

    localContentManager = new LocalContentSource(localContentStore, this);

    comManager = new ComManager(context);

    secondaryContentManager = new SecondaryContentSource(this);

    // syncPlayManager, appStateTracker and remoteMonitor are app-wide instances that outlive this
    // view model. For that reason start() and stop() add and remove this instance, or its
    // sessionId, explicitly.
    syncPlayManager = App.getInstance().syncPlayManager;

    mirrorManager = new MirrorManager(context);

    // The device supplier lets the rules read the current device field when they are evaluated.
    KioskRules kioskRules = new KioskRules(dataSource,
        () -> device,
        new AppRule(),
        new LockRule(), new SettingsRule());

    kioskManager = new KioskManager(dataSource,
        new KioskPolicy(dataSource),
        kioskRules,
        new KioskAppLauncher(App.getInstance()),
        mirrorManager);

    // Product flags come from resources, so each build variant fixes them at compile time.
    requiresPairing = context.getResources().getBoolean(R.bool.requiresPairing);
    isImageDevice = context.getResources().getBoolean(R.bool.imageError);
    isTextDevice = context.getResources().getBoolean(R.bool.textError);
    hasScreenshare = context.getResources().getBoolean(R.bool.screenshare);

    displayStatus = new DisplayStatus(screenController, comManager, progress, requiresPairing);

    playerStatus = new PlayerStatusMonitor(dataSource, screenController, comManager,
        progress, requiresPairing, this);

    appStateTracker = App.getInstance().appStateTracker;
    remoteMonitor = App.getInstance().remoteMonitor;
    displayManager = new DisplayController(context, nonSecurePrefs);

    isReady = new ObservableBoolean(AppUtils.isReady());
  }

  /**
   * Reads the cached request, device and config so that refreshView can show the paired, pairing
   * or standalone screen before any network call. The paired and content flags are reset first so
   * stale values from a previous run are not shown.
   */
  @Override
  public void create() {
    AppLog.info("MainViewModel::create " + sessionId);
    pairedState.set(false);
    contentVisible.set(false);
    deviceRequest = prefs.getDeviceRequest();
    device = prefs.getDevice();
    appConfig = prefs.getDeviceConfig().convertToAppConfig();
    isStandalone = appSettings.isStandalone();
    appStateTracker.setDevice(device);
    refreshView();
  }

  @Override
  public void start() {
    analytics.logEvent("app_foreground");
    // Must be set before subscribeDevice, because bindDevice ignores emissions while isForeground
    // is false and the first cached device would otherwise be dropped.
    isForeground = true;
    clearError();

    // Read directly because the receiver only reports changes. onNetworkChange later ignores
    // reports equal to this value.
    isNetworkConnected = NetworkUtil.isConnected();
    AppLog.info("MainViewModel::start sessionId " + sessionId
        + ", isNetworkConnected: " + isNetworkConnected);

    connectivityReceiver.register(context);

    powerReceiver.register(context);

    screenController.start();

    appStateTracker.addListener(this);

    workerController.onStart();

    mirrorManager.addListener(this);
    mirrorManager.start();

    // The device observer is attached before checkNetworkAndStart, so any device already in
    // storage is bound when the session start runs.
    subscribeDevice();

    checkNetworkAndStart();

    // Uses the connection state sampled above. If the device is offline and the indicator is
    // enabled, this starts the one-minute timer; otherwise it hides the indicator.
    setOfflineTimer(appSettings.isOfflineIndicatorEnabled());

    if (requiresPairing) {
      networkMonitor.addListener(this);
    }

    // Runs last because getSessionUuid may create and store a UUID. It also starts
    // playerController, which reportAppStatus stops in stop().
    initAnalytics();
  }

  /**
   * Undoes start() and the work started since then: observers, receivers, the auto-pair request,
   * the worker, the timer, the content sources, preload, sync play and the remote monitor entry.
   */
  @Override
  public void stop() {
    AppLog.info("MainViewModel::stop " + sessionId);
    analytics.logEvent("app_background");
    isForeground = false;

    if (deviceDisposable != null) {
      deviceDisposable.dispose();
      deviceDisposable = null;
    }
    screenController.stop();
    workerController.onStop();
    cancelAutoPair();
    connectivityReceiver.unregister(context);
    powerReceiver.unregister(context);

    // The field is not nulled; setOfflineTimer disposes it again later, and disposing an already
    // disposed handle has no effect in RxJava.
    if (timerDisposable != null) {
      timerDisposable.dispose();
    }

    provisioningController.stop();
    comManager.stop();
    localContentManager.stop();
    secondaryContentManager.stop();
    cancelPreload();

    unregisterSync();

    appStateTracker.removeListener(this);

    remoteMonitor.unregister(sessionId);

    if (requiresPairing) {
      networkMonitor.removeListener(this);
    }

    playerStatus.stop();

    mirrorManager.removeListener(this);

    mirrorManager.stop();

    displayManager.stop();

    kioskManager.stop();

    // Also stops playerController, which initAnalytics started in start().
    reportAppStatus();
  }

  @Override
  public void pause() {
    super.pause();
    AppLog.info("MainViewModel::pause " + sessionId);
  }

  @Override
  public void destroy() {
    super.destroy();
  }

  /**
   * Replaces any earlier observer so that only one stored-device subscription exists. An error is
   * logged and ends the subscription, and nothing here resubscribes until the next start().
   */
  private void subscribeDevice() {
    if (deviceDisposable != null) {
      deviceDisposable.dispose();
    }
    deviceDisposable = prefs.observeDevice()
        .observeOn(RemoteMonitor.mainThread())
        .subscribe((device) -> {
              // bindDeviceSafely catches exceptions from bindDevice. An exception thrown inside
              // onNext would otherwise be routed to the error path and end the subscription.
              MainViewModel.this.bindDeviceSafely(device);
            },
            (err) -> {
              AppLog.info("MainViewModel::observerDevice " + err);
            });
  }

  /**
   * The host is passed on only when the current device has sync play enabled.
   */
  public void setSyncHost(final Host host) {
    if (device != null && device.syncPlay) {
      syncPlayManager.setHost(host);
    }
  }

  public void handleComCommand(ComConnection connection, List command,
      CommandCallback cb) {
    comManager.handleCommand(connection, command, cb);
  }

  /**
   * Shows the admin connection error only when isOfflineUnpaired holds, which already includes the
   * foreground check.
   */
  @Override
  public void onAdminConnectionChange(int state) {
    if (isOfflineUnpaired()) {
      contentVisible.set(false);
      ErrorObject error = ErrorObject.createAdminConnected(state);
      showError(error);
    }
  }

  @Override
  public void onScreenReady() {
    if (!isForeground) {
      return;
    }

    MainView view =  getView();
    if (view != null) {
      view.onScreenReady();
    }
  }

  /**
   * True only in the foreground, outside standalone mode, with no network and no paired device.
   * This is the state where nothing playable exists.
   */
  private boolean isOfflineUnpaired() {
    return isForeground && !isStandalone && !isNetworkConnected && !isPaired();
  }

  /**
   * Acts only on transitions. For example, if start() saw true and the receiver reports true
   * again, nothing happens. On reconnect it clears the error, redraws, restarts the session or
   * pairing and the preload. On loss it shows the connection error and cancels auto-pairing, the
   * worker and the preload.
   */
  public void onNetworkChange(final boolean connected) {
    if (!isForeground) {
      return;
    }

    if (isNetworkConnected != connected) {
      AppLog.info("MainViewModel::onNetworkChange " + sessionId + ", " + connected);

      isNetworkConnected = connected;
      if (connected) {
        // Toast network online
        Toast.makeText(context,
                context.getResources().getString(R.string.networkOnline), Toast.LENGTH_LONG)
            .show();

        clearError();
        refreshView();
        startSessionOrPair();
        preloadPlaylist();
        playerController.onEvent("network_change");
      } else {
        showConnectionError();
        cancelAutoPair();
        cancelPreload();
        analytics.onOffline();
      }
      // Runs for both directions: on reconnect it hides the indicator at once, and on loss it
      // starts the one-minute delay.
      setOfflineTimer(appSettings.isOfflineIndicatorEnabled());
      displayManager.onNetworkChange(connected);
      analytics.logEvent("network_changed");
    }
  }

  /**
   * The on/off value is not used; any screen change refreshes the tracker, the provisioning state
   * on pairing devices without screenshare, and the displayed content.
   */
  public void onScreenStateChanged(boolean on) {
    if (!isForeground) {
      return;
    }

    appStateTracker.refresh();

    if (requiresPairing && !hasScreenshare) {
      provisioningController.refresh();
    }

    refreshState();
  }

  @Override
  public void onDeviceStatus(final int plugStatus,
      final int deviceStatus) {
    if (!isForeground) {
      return;
    }

    // Shows the toast only for the exact pair plugStatus 1 and deviceStatus 3, and only when the
    // USB toast setting is on. All other combinations are ignored.
    if (plugStatus == 1
        && deviceStatus == 3
        && appSettings.isUsbToastEnabled()) {
      // Toast usb connected
      Toast.makeText(context,
              context.getResources().getString(R.string.usbConnected), Toast.LENGTH_LONG)
          .show();
    }
  }

  @Override
  public void onConfigChanged() {
    if (!isForeground) {
      return;
    }

    // The status monitor is updated only once a device exists, because it needs the device
    // together with the current appConfig.
    if (device != null) {
      playerStatus.update(device, appConfig, isNetworkConnected);
    }
  }

  @Override
  public void onPlayerRefresh() {
    if (!isForeground) {
      return;
    }

    refreshState();

    // Passes the player state just computed by playerStatus, so the display controller sees the
    // same state as the refreshed screen.
    displayManager.update(device, playerStatus.getPlayerState());
  }

  @Override
  public void onPlayerData(final PlayerData playerData) {
    if (!isForeground) {
      return;
    }

    onPlayerDataChangedPublic(playerData);
  }

  @Override
  public void onRefresh() {
    if (!isForeground) {
      return;
    }

    refreshState();
  }

  /**
   * Forwarded even in the background; only a missing view stops it.
   */
  @Override
  public void onMessage(final String msg, final boolean isAlert) {
    MainView view = getView();
    if (view != null) {
      view.showMessage(msg, isAlert);
    }
  }

  public void onStatusRefresh() {
    if (isForeground && device != null) {
      refreshState();
    }
  }

  /**
   * Re-sends the bound device to the view before refreshing the display and player status helpers.
   */
  @Override
  public void onDisplayRefresh() {
    if (!isForeground) {
      return;
    }

    notifyDeviceBound();
    displayStatus.refresh();
    playerStatus.refresh();
  }

  /**
   * Decodes the value stored by saveSettingValue. loadLaunchCode calls it on an io thread.
   */
  private String getDeviceLabel() {
    String custom = appSettings.getEncodedValue();
    return TextCodec.decode(custom);
  }

  /**
   * Clears stored data, answers RESPONSE_OK once the clear succeeds, waits two seconds, then
   * restarts the app or resets in place through onRefreshRequest. It returns true only when the
   * clear was started. Without a foreground and a device, it answers RESPONSE_ERROR at once and
   * returns false. A failed clear reaches replyError, and the loading indicator is hidden in every
   * case by doFinally.
   */
  public boolean handleCommand(CommandCallback cb) {
    boolean ret = false;
    if (isForeground && (device != null)) {
      Disposable disposable =  prefs.clear()
          .subscribeOn(RemoteMonitor.io())
          .observeOn(RemoteMonitor.mainThread())
          .doOnEvent(error -> replyOk(cb, error))
          .delay(2, TimeUnit.SECONDS)
          .observeOn(RemoteMonitor.mainThread())
          .doOnSubscribe(disp -> onCommandStart(disp))
          .doFinally(() -> hideLoading())
          .subscribe(() -> onRefreshRequest(), error -> replyError(cb, error));

      addDisposable(disposable);
      ret = true;
    } else {
      cb.respond(CommandExecution.RESPONSE_ERROR);
    }
    return ret;
  }

  /**
   * Answers RESPONSE_OK once the stored data is cleared; a failed clear is answered by replyError.
   */
  private static void replyOk(final CommandCallback cb, final Throwable error) {
    if (error == null) {
      cb.respond(CommandExecution.RESPONSE_OK);
    }
  }

  /**
   * The error detail is not forwarded; the caller receives only RESPONSE_ERROR.
   */
  private static void replyError(final CommandCallback cb, final Throwable error) {
    cb.respond(CommandExecution.RESPONSE_ERROR);
  }

  private void onCommandStart(final Disposable d) {
    showLoading();
  }

  /**
   * Decodes the stored label off the main thread and passes it to the view, with the loading
   * indicator shown from subscription until the result or failure.
   */
  public void loadLaunchCode() {
    Disposable disposable =  Single
        .fromCallable(this::getDeviceLabel)
        .subscribeOn(RemoteMonitor.io())
        .observeOn(RemoteMonitor.mainThread())
        .doOnSubscribe(disp -> onLaunchCodeLoadStart(disp))
        .doFinally(() -> hideLoading())
        .subscribe(e -> onLaunchCodeLoaded(e));

    addDisposable(disposable);
  }

  private void onLaunchCodeLoadStart(final Disposable d) {
    showLoading();
  }

  private void onLaunchCodeLoaded(final String launchCode) {
    MainView view =  getView();
    if (view != null) {
      view.showLaunchCode(launchCode);
    }
  }

  /**
   * Logs and swallows any exception from binding, so one bad device does not end the device
   * observer.
   */
  private void bindDeviceSafely(final Device device) {
    try {
      bindDevice(device);
    } catch (Exception e) {
      AppLog.info("MainViewModel::bindDevice " + e);
    }
  }

  /**
   * Null emissions are ignored. The previous device is kept as oldDevice for
   * restartIfIntervalChanged and handleDeviceChange. The field is assigned first because the apply
   * helpers below read this.device rather than the parameter.
   */
  private void bindDevice(final Device newDevice) {
    if (!isForeground) {
      return;
    }
    if (newDevice != null) {
      final Device oldDevice = device;
      this.device = newDevice;

      appStateTracker.setDevice(newDevice);

      playerController.setDevice(device);

      registerSyncPlay();

      applyOrientation();

      restartIfIntervalChanged(oldDevice);

      applyOfflineIndicator();

      applyDownloadingStatus();

      preloadPlaylist();

      remoteMonitor.register(sessionId, device);

      secondaryContentManager.setDevice(device);

      comManager.setComData(device.externalComData);

      localContentManager.setDevice(device);

      displayStatus.update(device, isNetworkConnected);

      playerStatus.update(device, appConfig, isNetworkConnected);

      displayManager.update(device, playerStatus.getPlayerState());

      // Provisioning and kiosk rules apply only to devices that need pairing and have no
      // screenshare. The UUID falls back to getOrCreateUuid when the stored request has none, and
      // kiosk rules are applied only on Android O (API 26) and newer.
      if (requiresPairing && !hasScreenshare) {
        logDeviceInfo();
        String uuid = deviceRequest.UUID;
        if (TextUtils.isEmpty(uuid)) {
          uuid = getOrCreateUuid();
        }

        provisioningController.start(uuid, isPaired());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          kioskManager.apply(device);
        }
      }

      appSettings.setDeviceLoaded(true);

      syncAutoUpdate();

      notifyDeviceBound();

      // In standalone mode the pairing transitions in handleDeviceChange are skipped entirely.
      if (isStandalone) {
        showStandaloneMode();
      } else {
        handleDeviceChange(oldDevice);
      }
    }
  }

  /**
   * Uses the stored request UUID if present, so analytics and server calls share one identifier.
   */
  private void initAnalytics() {
    analytics.setDeviceUuid(getSessionUuid());
    analytics.setLaunchReason(launchReason);
    playerController.start();
  }

  /**
   * Reports the lowercased name of the app status enum constant before stopping the player
   * controller.
   */
  private void reportAppStatus() {
    String status = App.getInstance()
        .appStatus
        .getState()
        .name()
        .toLowerCase();

    analytics.setAppStatus(status);
    playerController.stop();
  }

  @Override
  public void onSyncGroupChange() {
  }

  /**
   * The status value is not used; only the offline-and-unpaired case reacts, by redrawing and
   * showing the connection error.
   */
  @Override
  public void onSyncStatus(final int status) {
    if (isOfflineUnpaired()) {
      refreshView();
      showConnectionError();
    }
  }

  private void unregisterSync() {
    syncPlayManager.removeListener(this);
    syncPlayManager.stop(sessionId);
  }

  public void setSyncPlayVolume(final int volume) {
    if (device != null && device.syncPlay) {
      syncPlayManager.setVolume(sessionId, volume);
    }
  }

  /**
   * Applied only on pairing devices once a device is bound.
   */
  public void setComData(String manufacturer, String comType,
      String comData) {
    if (requiresPairing && device != null) {
      comManager.configure(manufacturer, comType, comData);
    }
  }

  /**
   * The device reports a "disabled" flag while settings store a "shown" flag, so they agree when
   * they differ. Equality means the stored value is stale. Example: server disabled=true and
   * stored shown=true are equal, so shown becomes false and the view hides the status. A null flag
   * leaves the stored value unchanged.
   */
  private void applyDownloadingStatus() {
    Boolean isDisabled = device.downloadingStatusDisabled();
    if ((isDisabled != null)
        && (isDisabled == appSettings.isDownloadingStatusShown())) {
      appSettings.setDownloadingStatusShown(!isDisabled);

      MainView view =  getView();
      if (view != null) {
        view.showDownloadingStatus(!isDisabled);
      }
    }
  }

  /**
   * Cancels any running preload before starting one for the current device's preload playlists.
   * Errors are swallowed by SilentErrorConsumer and the completion value is discarded.
   */
  private void preloadPlaylist() {
    cancelPreload();

    if (device != null) {
      Playlists playlists = device.preloadPlaylist;
      if (playlists != null) {
        PreloadTask usecase = new PlaylistPreloader(playlists);
        preloadDisposable = usecase
            .execute()
            .subscribeOn(RemoteMonitor.io())
            .observeOn(RemoteMonitor.mainThread())
            .subscribe(preload -> onPreloadComplete(preload),
                new SilentErrorConsumer());
      }
    }
  }

  private static void onPreloadComplete(final Boolean done) {
  }

  /**
   * Acts only when the device flag is present and differs from the stored setting. It then stores
   * the flag, restarts the offline timer and updates the view.
   */
  private void applyOfflineIndicator() {
    Boolean isShown = device.offlineIndicator();
    if (isShown != null
        && isShown != appSettings.isOfflineIndicatorEnabled()) {

      appSettings.setOfflineIndicatorEnabled(isShown);
      setOfflineTimer(isShown);

      MainView view =  getView();
      if (view != null) {
        view.showOfflineIndicator(isShown);
      }
    }
  }

  /**
   * Updates the local setting and timer first, then sends the change to the server without waiting
   * for the reply.
   */
  public void setOfflineIndicator(final boolean isShown) {
    appSettings.setOfflineIndicatorEnabled(isShown);
    setOfflineTimer(isShown);

    UpdateDeviceFeature updt = new UpdateDeviceFeature();
    updt.isDisplayOfflineIndicator = isShown;

    addDisposable(requestProxy.updateDeviceFeature(deviceRequest.UUID, updt)
        .subscribeOn(RemoteMonitor.io())
        .subscribe());
  }

  /**
   * The view flag and the server flag are inverses: showing the status sends
   * isDownloadingStatusDisabled = false.
   */
  public void setDownloadingStatus(boolean isShown) {
    appSettings.setDownloadingStatusShown(isShown);

    UpdateDeviceFeature feature = new UpdateDeviceFeature();
    feature.isDownloadingStatusDisabled = !isShown;

    MainView view =  getView();
    if (view != null) {
      view.showDownloadingStatus(isShown);
    }

    addDisposable(requestProxy.updateDeviceFeature(deviceRequest.UUID, feature)
        .subscribeOn(RemoteMonitor.io())
        .subscribe());
  }

  /**
   * The indicator is wanted only when it is enabled and the device is offline. In that case a
   * one-minute timer is started; otherwise any pending timer is cancelled and the indicator is
   * hidden at once. Example: going offline and coming back after 30 seconds disposes the timer in
   * onNetworkChange before it fires.
   */
  private void setOfflineTimer(final boolean enabled) {
    boolean show = enabled && !isNetworkConnected;
    if (timerDisposable != null) {
      timerDisposable.dispose();
    }

    if (show) {
      // Show the offline indicator only after one minute offline
      timerDisposable = Single
          .timer(1, TimeUnit.MINUTES)
          .observeOn(RemoteMonitor.mainThread())
          .subscribe(e -> onOfflineTimerTick(e));
    } else {
      offlineIndicatorVisible.set(false);
    }
  }

  /**
   * Re-checks the live connection and the setting when the minute ends, rather than trusting the
   * cached flag.
   */
  private void onOfflineTimerTick(final long cur) {
    if (appSettings.isOfflineIndicatorEnabled() && !NetworkUtil.isConnected()) {
      offlineIndicatorVisible.set(true);
    }
  }

  private void onSettingSaved(final Boolean saved) {
    MainView view =  getView();
    if (view != null) {
      view.onSettingSaved();
    }
  }

  /**
   * True for devices that never need pairing, or when either the stored request or the bound
   * device is paired.
   */
  private boolean isReadyToDisplay() {
    return !requiresPairing || deviceRequest.isPaired()
        || isPaired();
  }

  private void showDeviceContent(final boolean refresh) {
    showPlayer(refresh, null);
  }

  /**
   * With a complete pairing request that is ready to display, this pushes screen info, loads the
   * config and starts the workers. Otherwise it tries auto-pairing by MAC address or a lookup by
   * UUID.
   */
  private void startSessionOrPair() {
    if (hasPairingRequest() && isReadyToDisplay()) {
      subscribeDeviceUpdates();

      loadDeviceConfig();

      runAppWorking();
    } else {
      autoPairOrFetch();
    }
  }

  /**
   * Restarts the app with the server-change reason when RestartHelper allows it; otherwise it
   * resets the session in place.
   */
  private void onServerChange() {
    if (RestartHelper.canRestart(context)) {
      AppUtils.restartApp(context,
          LaunchReason.SERVER_CHANGE.getValue());
    } else {
      resetState();
    }
  }

  /**
   * Reports volume, device details and the paired state only when both the request and the device
   * are known.
   */
  private void logDeviceInfo() {
    if (deviceRequest != null && device != null) {
      int volume = appSettings.getVolume();

      DeviceInfoReporter.reportVolume(context, deviceRequest, device, volume);
      DeviceInfoReporter.reportDevice(context, deviceRequest, device);
      DeviceInfoReporter.reportPaired(context, device.isPaired());
    }
  }

  /**
   * The server reply and any error are received and then dropped.
   */
  public void updateDeviceSettings(final int volume, final int brightness) {
    addDisposable(requestProxy.updateDeviceSettings(deviceRequest.UUID, volume, brightness)
        .subscribeOn(RemoteMonitor.io())
        .subscribe(deviceRest -> onDeviceRestSaved(deviceRest),
            err -> onFeatureUpdateError(err)));
  }

  private static void onDeviceRestSaved(final DeviceRest deviceRest) {
  }

  private static void onFeatureUpdateError(final Throwable err) {
  }

  /**
   * Unlike the other update calls, this one is keyed by getOrCreateUuid rather than the stored
   * request UUID.
   */
  public void updateDisplayMode(final int mode) {
    addDisposable(requestProxy.updateDisplayMode(getOrCreateUuid(), mode)
        .subscribeOn(RemoteMonitor.io())
        .subscribe());
  }

  /**
   * The callable runs on io and stores the value immediately; the one-second delay holds back only
   * the result. This keeps the loading indicator visible for at least a second before
   * onSettingSaved notifies the view.
   */
  public void setDeviceSetting(final String settingValue) {
    addDisposable(Single.fromCallable(() -> saveSettingValue(settingValue))
        .delay(1, TimeUnit.SECONDS)
        .subscribeOn(RemoteMonitor.io())
        .observeOn(RemoteMonitor.mainThread())
        .doOnSubscribe(d -> onSettingSaveStart(d))
        .doFinally(() -> hideLoading())
        .subscribe(b -> onSettingSaved(b)));
  }

  /**
   * Always returns TRUE, so onSettingSaved is reached whenever encoding and storing do not throw.
   */
  private Boolean saveSettingValue(final String value) {
    String encoded = TextCodec.encode(value);
    appSettings.setEncodedValue(encoded);

    return Boolean.TRUE;
  }

  private void onSettingSaveStart(Disposable disposable) {
    showLoading();
  }

  /**
   * The server reply is not used; the worker is rescheduled only after the server accepted the
   * change.
   */
  private void updateAutoUpdateWorker(final AutoUpdate settings,
      final DeviceRest deviceRest) {
    UpdateAppWorker.schedule(context, settings);
  }

  public void updateDeviceName(final String name) {
    addDisposable(requestProxy.updateDeviceName(deviceRequest.UUID, name)
        .subscribeOn(RemoteMonitor.io())
        .subscribe());
  }

  /**
   * Same restart-or-reset choice as onServerChange, but it records the refresh reason.
   */
  private void onRefreshRequest() {
    if (RestartHelper.canRestart(context)) {
      AppUtils.restartApp(context, LaunchReason.REFRESH_APP.getValue());
    } else {
      resetState();
    }
  }

  /**
   * Takes the first server config and caches it. Any failure, including an empty list, falls back
   * to the cached config and then to the bundled conf.json asset. The result is applied on the
   * main thread.
   */
  private void loadDeviceConfig() {
    addDisposable(requestProxy.getDeviceConfigs()
        .map(list -> extractConfig(list))
        .onErrorReturn(err -> loadCachedConfig(err))
        .subscribeOn(RemoteMonitor.io())
        .observeOn(RemoteMonitor.mainThread())
        .subscribe(config -> applyDeviceConfig(config)));
  }

  /**
   * Throwing on an empty list or a null first entry routes that case through onErrorReturn, the
   * same path as a network failure.
   */
  private DeviceConfig extractConfig(List<DeviceConfig> configList) {
    if (configList.isEmpty()
        || (configList.get(0) == null)) {
      throw new NullPointerException("device config is null");
    }

    DeviceConfig config = configList.get(0);
    prefs.saveDeviceConfig(config);

    return config;
  }

  /**
   * A cached config counts as usable only when its id is non-empty; otherwise the bundled asset is
   * used.
   */
  private DeviceConfig loadCachedConfig(final Throwable err) {
    DeviceConfig config = prefs.getDeviceConfig();
    if (!TextUtils.isEmpty(config.getId())) {
      return config;
    }

    return ConfigAssets.loadDeviceConfig(context, "conf.json");
  }

  /**
   * Zero or negative durations and timeouts leave the previous settings in place. checkMinVersion
   * runs after appConfig is replaced because it reads the new version fields.
   */
  private void applyDeviceConfig(final DeviceConfig deviceConfig) {
    if (deviceConfig == null) {
      return;
    }

    appConfig = deviceConfig.convertToAppConfig();

    if (deviceConfig.getSlideDuration() > 0) {
      appSettings.setSlideDuration(deviceConfig.getSlideDuration());
    }

    if (deviceConfig.getApiTimeout() > 0) {
      appSettings.setApiTimeout(deviceConfig.getApiTimeout());
    }

    workerController.applyConfig(deviceConfig);

    checkMinVersion();

    MainView view =  getView();
    if (view != null) {
      view.applyAppConfig(appConfig);
    }
  }

  public int getApiTimeout() {
    return AppUtils.getApiTimeout(device, appConfig);
  }

  /**
   * defer rebuilds the request on every resubscription, so each retry calls getOrCreateUuid again.
   * Retries follow withFailureHandling, and a final error goes to reportDeviceError.
   */
  private void fetchDeviceFromServer() {
    addDisposable(Single.defer(() -> fetchDevice())
        .retryWhen(source -> withFailureHandling((Flowable) source))
        .subscribeOn(RemoteMonitor.io())
        .observeOn(RemoteMonitor.mainThread())
        .subscribe(deviceRest -> onDeviceRestFetched((DeviceRest) deviceRest),
            err -> reportDeviceError((Throwable) err)));
  }

  private SingleSource fetchDevice() {
    return requestProxy.getDeviceByUuid(getOrCreateUuid(), requiresPairing);
  }

  /**
   * Each error is paired with a counter from 1 to maxRetries; keepError drops the counter so
   * handleFetchFailure sees only the error.
   */
  private Publisher withFailureHandling(final Flowable source) {
    return source
        .zipWith(Flowable.range(1, maxRetries), (e, i) -> keepError((Throwable) e, (Integer) i))
        .flatMap(e -> handleFetchFailure((Throwable) e));
  }

  /**
   * A UUID collision ends retrying at once. An auth or certificate error shows a message but is
   * still retried after the delay.
   */
  private Publisher handleFetchFailure(final Throwable err) {
    /**
     * If there is already duplicated UUID, stop immediately
     */
    if (err instanceof UuidCollisionExhaustedException) {
      return Flowable.error(err);
    }

    if (isAuthOrCertError(err)) {
      showError(ErrorObject.createTextType(context.getString(R.string.fetchAuthError)));
    }

    /**
     * Retry after 4 seconds
     */
    return retryAfterDelay(err);
  }

  private static Throwable keepError(final Throwable err, final Integer i) {
    return err;
  }

  /**
   * The timer's single emission triggers the resubscription; the error itself is not used.
   */
  private static Publisher retryAfterDelay(final Throwable err) {
    return Flowable.timer(4, TimeUnit.SECONDS);
  }

  /**
   * Auto-pairing is tried only when a MAC address is available and is not the placeholder value;
   * otherwise the device is looked up on the server by UUID.
   */
  private void autoPairOrFetch() {
    String mac = DeviceIds.getMacAddress();
    // "111111" is not a usable id for auto pairing
    if (!TextUtils.isEmpty(mac)
        && !mac.equalsIgnoreCase("111111")) {
      autoPair(mac);
    } else {
      /**
       * Fetch device on the server
       */
      fetchDeviceFromServer();
    }
  }

  /**
   * Cancels any earlier attempt before sending. showFetchError runs on every error before the
   * retry decision. Other errors are retried every four seconds with no limit, while a no-device
   * error ends the chain and reaches onDeviceFetchError. The handle is kept separately so
   * cancelAutoPair can stop this request alone.
   */
  public void autoPair(String mac) {
    String uuid = getOrCreateUuid();

    AutoPairData autoPair = AutoPairData.generate(uuid, mac);

    disposeIfActive(autoPairDisposable);
    autoPairDisposable = requestProxy.autoPair(autoPair)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError(error -> showFetchError(error))
        .retryWhen(source -> withRetryOnError(source))
        .subscribe((deviceRest) -> onDeviceRestLoaded(uuid, deviceRest),
            error -> onDeviceFetchError(error));

    addDisposable(autoPairDisposable);
  }

  private Publisher withRetryOnError(final Flowable source) {
    return source
        .flatMap(e -> retryWithDelay((Throwable) e));
  }

  /**
   * A no-device response is final because retrying would return the same answer; any other error
   * schedules a resubscription after four seconds.
   */
  private Publisher retryWithDelay(final Throwable err) {
    /**
     * Retry after 4 seconds unless the device was not found
     */
    if (!isNoDeviceError(err)) {
      return Flowable.timer(4, TimeUnit.SECONDS);
    } else {
      return Flowable.error(err);
    }
  }

  /**
   * A no-device error is a RetrofitException whose direct cause is NoSuchElementException.
   */
  private boolean isNoDeviceError(final Throwable err) {
    return (err instanceof RetrofitException)
        && (err.getCause() != null)
        && (err.getCause() instanceof NoSuchElementException);
  }

  /**
   * The response is accepted only when its cpuid matches the UUID sent, compared
   * case-insensitively. An empty response or a mismatch falls back to the lookup by UUID.
   */
  private void onDeviceRestLoaded(final String uuid,
                                  final DeviceRest deviceRest) {
    clearError();

    if (deviceRest == null
        || TextUtils.isEmpty(deviceRest._id)) {
      fetchDeviceFromServer();
      return;
    }

    if (uuid.equalsIgnoreCase(deviceRest.cpuid)) {
      applyDeviceRest(deviceRest);
    } else {
      fetchDeviceFromServer();
    }
  }

  private void disposeIfActive(final Disposable disposable) {
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
  }

  private void clearError() {
    errorObject.set(null);
  }

  /**
   * Other errors are retried in retryWithDelay, so this handler acts only on the no-device case,
   * by switching to the UUID lookup.
   */
  private void onDeviceFetchError(final Throwable err) {
    clearError();

    if (isNoDeviceError(err)) {
      fetchDeviceFromServer();
    }
  }

  /**
   * A no-device error shows no message because the flow falls back to the UUID lookup.
   */
  private void showFetchError(final Throwable err) {
    if (!isNoDeviceError(err)) {
      showError(ErrorObject.createTextType(context.getString(R.string.autoPairError)));
    }
  }

  private void onDeviceRestFetched(final DeviceRest deviceRest) {
    clearError();

    applyDeviceRest(deviceRest);
  }

  /**
   * The request is saved first because subscribeDeviceUpdates and runAppWorking read
   * deviceRequest.UUID. A paired and assigned device shows content; a paired but unassigned device
   * shows the paired screen with content hidden; an unpaired device shows the pairing code.
   */
  private void applyDeviceRest(final DeviceRest deviceRest) {
    deviceRequest = deviceRest.convertToDeviceRequest();
    prefs.saveDeviceRequest(deviceRequest);

    subscribeDeviceUpdates();

    loadDeviceConfig();

    runAppWorking();

    if (deviceRest.isPaired()) {
      showPaired();

      if (deviceRest.isAssigned()) {
        contentVisible.set(true);
      }
    } else {
      showPairingScreen();
    }
  }

  /**
   * Builds the worker parameters from the current device and config, so it must run after
   * appConfig is set in order to use the server values.
   */
  private void runAppWorking() {
    if (!isForeground) {
      return;
    }

    int syncDelayDur = getRefreshInterval();
    int slideDur = getSlideDuration();
    boolean syncEnabled = isSyncEnabled();
    int apiTimeout = getApiTimeout();

    AppLog.info("MainViewModel::runAppWorking "
        + syncDelayDur + ", " + slideDur
        + ", " + syncEnabled + ", " + apiTimeout);

    WorkerController.WorkInfo info = new WorkerController.WorkInfo(deviceRequest.UUID, syncEnabled, syncDelayDur,
        slideDur, apiTimeout, pairedState);

    workerController.start(info);
  }

  /**
   * Recovers the workers only when online with a complete pairing request. The content is
   * refreshed only when asked to and when standalone or paired.
   */
  public void checkAndRecover(final boolean showContent) {
    AppLog.debug("MainViewModel::checkAndRecoverAppWorking " + sessionId
        + ", mIsForeground: " + isForeground
        + ", isNetworkConnected: " + isNetworkConnected
        + ", isDeviceRequested: " + hasPairingRequest()
        + ", isDevicePaired: " + isPaired()
        + ", isNoFragment: " + showContent);

    if (!isForeground) {
      return;
    }
    if (isNetworkConnected && hasPairingRequest()) {
      int syncDelayDur = getRefreshInterval();
      int slideDur = getSlideDuration();
      boolean syncEnabled = isSyncEnabled();
      int apiTimeout = getApiTimeout();

      WorkerController.WorkInfo info
          = new WorkerController.WorkInfo(deviceRequest.UUID, syncEnabled,
          syncDelayDur, slideDur, apiTimeout, pairedState);

      workerController.recover(info);
    }

    if (showContent
        && (isStandalone || isPaired())) {
      refreshState();
    }
  }

  /**
   * Pushes the current screen info once, with the result and errors dropped. It then starts the
   * Esper updates when the esperEnabled resource flag is set.
   */
  private void subscribeDeviceUpdates() {
    addDisposable(requestProxy
        .updateScreenInfo(deviceRequest.UUID, screenController.getScreenInfo())
        .subscribeOn(RemoteMonitor.io())
        .subscribe(rest -> onRestUpdated(rest),
            error -> ignoreError(error)));

    if (context.getResources().getBoolean(R.bool.esperEnabled)) {
      subscribeEsper();
    }
  }

  private static void onRestUpdated(final DeviceRest device) {
  }

  private static void ignoreError(final Throwable error) {
  }

  private SingleSource requestEsperDevice(EsperInfo info) {
    return requestProxy.updateEsperInfo(deviceRequest.UUID, info);
  }

  /**
   * Sends every Esper info update to the server.
   */
  private void subscribeEsper() {
    // flatMapSingle may run several server updates at once. Any error ends the whole subscription,
    // and it is not restarted here.
    Disposable disposable = esperClient
        .observeEsperInfo()
        .flatMapSingle(info -> requestEsperDevice(info))
        .subscribeOn(RemoteMonitor.io())
        .subscribe(res -> onEsperDeviceLoaded((EsperDeviceRes) res),
            error -> onEsperError((Throwable) error));

    addDisposable(disposable);
  }

  private static void onEsperDeviceLoaded(final EsperDeviceRes esperDeviceRes) {
  }

  private static void onEsperError(final Throwable error) {
  }

  /**
   * A compareVersions result of -1 against minVersion selects the minimum-version message. Only
   * otherwise, and only when recommendedVersionMsg is non-empty, is the recommended version
   * compared the same way. The minimum message therefore takes precedence, and nothing is shown
   * when neither applies or the view is gone.
   */
  private void checkMinVersion() {
    String minVerMsg = null;
    if (AppUtils.compareVersions(UpdateAppWorker.VERSION, appConfig.minVersion)
        == -1) {
      minVerMsg = appConfig.minVersionMsg;
    } else if (!appConfig.recommendedVersionMsg.isEmpty()
        && AppUtils.compareVersions(UpdateAppWorker.VERSION,
        appConfig.recommendedVersion) == -1) {
      minVerMsg = appConfig.recommendedVersionMsg;
    }

    MainView view =  getView();
    /**
     * Show version message to user
     */
    if (minVerMsg != null && view != null) {
      view.showVersionMessage(minVerMsg);
    }
  }

  private boolean isAuthOrCertError(final Throwable throwable) {
    // An HTTP RetrofitException counts when its parsed error body carries the code 403.
    if (throwable instanceof RetrofitException) {
      RetrofitException retrofitException
          = (RetrofitException) throwable;
      if (retrofitException.getKind()
          == RetrofitException.Kind.HTTP
          && retrofitException.getErrorBody() != null
          && retrofitException.getErrorBody().error
          == 403) {
        return true;
      }
    }

    // The walk starts with the throwable itself, so a CertificateNotYetValidException at any depth
    // of the cause chain returns true.
    Throwable cause = throwable;
    do {
      if (cause instanceof CertificateNotYetValidException) {
        return true;
      }
      cause = cause.getCause();
    } while (cause != null);

    return false;
  }

  public Device getDevice() {
    return device;
  }

  /**
   * Prefers the UUID of the stored request and otherwise falls back to getOrCreateUuid, which may
   * create and store one.
   */
  public String getSessionUuid() {
    return (deviceRequest != null
        && !TextUtils.isEmpty(deviceRequest.UUID))
        ? deviceRequest.UUID : getOrCreateUuid();
  }

  /**
   * With persistUuid, a stored UUID is reused and written back on every call, and an empty store
   * is filled from uuidProvider. Without it, every call takes its value from uuidProvider and
   * nothing is stored.
   */
  private String getOrCreateUuid() {
    boolean persistUuid = context.getResources().getBoolean(R.bool.persistUuid);
    String uuid;
    if (persistUuid) {
      uuid = DeviceIds.readStoredUuid(context);
    } else {
      uuid = null;
    }
    if (TextUtils.isEmpty(uuid)) {
      uuid = uuidProvider.get().toString();
    }
    if (persistUuid) {
      DeviceIds.storeUuid(context, uuid);
    }
    return uuid;
  }

  /**
   * Null unless the device shows the branding. When appConfig has no value, an empty
   * PowerByMelriZo is returned instead.
   */
  private PowerByMelriZo getPoweredBy() {
    PowerByMelriZo poweredBy = null;
    if (device != null && device.isShowMelrizo()) {
      poweredBy = (appConfig != null)
          ? appConfig.powerbyMelriZo
          : null;

      if (poweredBy == null) {
        poweredBy = new PowerByMelriZo();
      }
    }

    return poweredBy;
  }

  public String getUpdateMessage() {
    return (String) updateMessage.get();
  }

  /**
   * Returns null before a device is bound; otherwise it combines the device with the worker's sync
   * state and the player status snapshot.
   */
  public StatusInfo getStatusInfo() {
    if (device == null) {
      return null;
    }

    StatusInfo info = new StatusInfo();
    info.device = device;
    info.syncState = workerController.getSyncState();
    info.syncDetails = workerController.getSyncDetails();
    info.playerStatus = playerStatus.getStatusSnapshot();
    return info;
  }

  /**
   * Offline, this shows the connection error, which itself stays silent when standalone or paired.
   * Online, it starts the session or pairing.
   */
  private void checkNetworkAndStart() {
    if (!isNetworkConnected) {
      showConnectionError();
    } else {
      startSessionOrPair();
    }
  }

  /**
   * With no device, or when the server flag already matches, only the local worker is rescheduled.
   * Otherwise the server is updated first and the worker is rescheduled only after success; on
   * failure nothing is scheduled.
   */
  public void setAutoUpdate(AutoUpdate settings) {
    boolean off = settings.isOff();

    if (device == null || off == device.isDisableAutoUpdate()) {
      UpdateAppWorker.schedule(context, settings);
    } else {
      UpdateDeviceFeature feature = new UpdateDeviceFeature();
      feature.isDisableAutoUpdate = off;
      addDisposable(requestProxy.updateDeviceFeature(deviceRequest.UUID, feature)
          .subscribeOn(RemoteMonitor.io())
          .observeOn(RemoteMonitor.mainThread())
          .doOnSubscribe(d -> onFeatureUpdateStart(d))
          .doFinally(() -> hideLoading())
          .subscribe(dr -> updateAutoUpdateWorker(settings, dr)));
    }
  }

  @Override
  public void onReset() {
    MainView view =  getView();
    if (view != null) {
      view.onReset();
    }
  }

  private void onFeatureUpdateStart(final Disposable disposable) {
    showLoading();
  }

  /**
   * Clears stored data, waits 500 ms, then restarts or resets through onServerChange.
   */
  public void scheduleSync() {
    addDisposable(prefs.clear()
        .delay(500, TimeUnit.MILLISECONDS)
        .subscribeOn(RemoteMonitor.io())
        .observeOn(RemoteMonitor.mainThread())
        .doOnSubscribe(d -> onSyncDelayedStart(d))
        .doFinally(() -> hideLoading())
        .subscribe(() -> onServerChange()));
  }

  private void onSyncDelayedStart(final Disposable disposable) {
    showLoading();
  }

  /**
   * Clears stored data and resets in place, with no restart attempt.
   */
  public void resetDevice() {
    addDisposable(prefs.clear()
        .subscribeOn(RemoteMonitor.io())
        .observeOn(RemoteMonitor.mainThread())
        .doOnSubscribe(d -> onResetStart(d))
        .doFinally(() -> hideLoading())
        .subscribe(() -> resetState()));
  }

  private void onResetStart(final Disposable disposable) {
    showLoading();
  }

  /**
   * Auto-pairing and the worker are cancelled first so checkNetworkAndStart begins from a clean
   * state.
   */
  private void resetState() {
    cancelAutoPair();
    checkNetworkAndStart();
    refreshState();
    sessionTimer.reset();
    displayManager.reset();
  }

  private void showLoading() {
    BaseView view = getView();
    if (view != null) {
      view.showLoading();
    }
  }

  private void hideLoading() {
    BaseView view = getView();
    if (view != null) {
      view.hideLoading();
    }
  }

  @Override
  protected void onCleared() {
    super.onCleared();

    AppLog.info("MainViewModel::onCleared " + sessionId);

    sessionTimer.reset();
  }

  /**
   * Precedence is standalone, then paired, then a pending pairing request. With none of these the
   * screen is left unchanged.
   */
  private void refreshView() {
    if (isStandalone) {
      showStandaloneMode();
    } else if (isPaired()) {
      showPaired();
      showDeviceContent(false);

      onScreenshareVisible();
    } else if (hasPairingRequest()) {
      showPairingScreen();
    }
  }

  @Override
  public void resume() {
    AppLog.info("MainViewModel::resume " + sessionId);
  }

  /**
   * Skipped when content can play without a network. The image style is used only when the image
   * flag is set and the text flag is not, and screenshare devices get the network type.
   */
  private void showConnectionError() {
    if (isStandalone || isPaired()) {
      return;
    }

    if (isImageDevice && !isTextDevice) {
      showError(ErrorObject.createImageType(R.drawable.no_network_image,
          R.drawable.no_network_background));
    } else if (hasScreenshare) {
      showError(ErrorObject.createNetworkType());
    } else{
      showError(ErrorObject.createTextType(context
          .getString(R.string.noNetwork)));
    }
  }

  private void showError(final ErrorObject error) {
    pairingRequired.set(true);
    errorObject.set(error);
  }

  /**
   * Marks content visible and hands the view empty standalone data with no branding.
   */
  private void showStandaloneMode() {
    clearError();
    pairedState.set(isPaired());
    contentVisible.set(true);

    MainView view =  getView();
    if (view != null) {
      view.showContent(false, new DisplayStandaloneData(),
          null);
    }
  }

  private void notifyDeviceBound() {
    MainView view =  getView();
    if (device != null && view != null) {
      view.onDeviceBound(device);
    }
  }

  private void showPaired() {
    pairedState.set(true);
    contentVisible.set(false);
  }

  private void showPairingScreen() {
    pairingRequired.set(true);
    pairingCode.set(deviceRequest.pairingCode);
    if (context.getResources().getBoolean(R.bool.showAutoPairingUrl)) {
      autoPairingUrl.set(deviceRequest.autoPairingUrl);
    }
    contentVisible.set(false);
    pairedState.set(false);

    onScreenshareVisible();
  }

  private void onDeviceUpdateStart(final Disposable disposable) {
    showLoading();
  }

  /**
   * A device that has just become paired shows content. A device still paired shows content again
   * on a player or assignment change; it refreshes with preserveUrl true on other differences,
   * unless the only change is background music mirroring. A device unpaired while the screen
   * showed paired moves to the unpaired flow.
   */
  private void handleDeviceChange(final Device oldDevice) {
    if (!(oldDevice != null && oldDevice.isPaired())
        && device.isPaired()) {
      showPaired();
      showDeviceContent(false);

      onScreenshareVisible();
    } else if (device.isPaired() || !pairedState.get()) {
      if (oldDevice != null && device.isPaired()) {
        boolean mirrorChanged
            = oldDevice.isOnlyBackgroundMusicMirrorChange(device);
        if (oldDevice.isPlayerChange(device)
            || oldDevice.isAssignmentChange(device)) {
          showDeviceContent(false);
        } else if ((oldDevice.isDiffAssignment(device)
            || oldDevice.isDiffLastUpdateDate(device)
            || oldDevice.isDiffBackground(device)
            || oldDevice.isContentTagChange(device))
            && !mirrorChanged) {
          showDeviceContent(true);
        }
      }
    } else {
      showUnpaired();
    }
  }

  private static void onDeviceChanged(final Device device) {
  }

  /**
   * Shows the existing pairing code if there is one; otherwise it restarts the pairing or lookup
   * flow before telling the view there is no content.
   */
  private void showUnpaired() {
    pairedState.set(false);
    contentVisible.set(false);

    if (hasPairingRequest()) {
      showPairingScreen();
    } else {
      startSessionOrPair();
    }

    MainView view =  getView();
    if (view != null) {
      view.showNoContent();
    }
  }

  /**
   * An expired account overrides everything. Otherwise the data source is chosen in order: the
   * given data, then local content, then secondary content, then the device's own assigned data.
   * Assigned data plays only when the player status is 0; other statuses show the status screen,
   * passing preserveUrl only when the status is 1.
   */
  private void showPlayer(final boolean preserveUrl,
                       final PlayerData info) {
    if (device == null) {
      return;
    }

    MainView view =  getView();
    if (device.isAccountExpired()) {
      contentVisible.set(true);
      if (view != null) {
        view.showAccountExpired();
      }
    } else {
      /**
       * Prefer the given data, then local content,
       * then secondary content
       */
      PlayerData playerData = info;
      if (info == null) {
        playerData
            = localContentManager.getPlayerData();
        if (playerData == null) {
          playerData = secondaryContentManager.getPlayerData();
        }
      }

      if (playerData != null) {
        contentVisible.set(true);
        if (view != null) {
          view.showContent(preserveUrl, playerData, getPoweredBy());
        }
      } else if (this.device.isAssignment()) {
        contentVisible.set(true);
        playerData = this.device.getPlayerData();
        if (playerData != null) {
          int status = playerStatus.getStatus();
          if (status == 0) {
            if (view != null) {
              view.showContent(preserveUrl, playerData, getPoweredBy());
            }
          } else {
            if (view != null) {
              view.showPlayerStatus(device.deviceName,
                  status == 1 && preserveUrl,
                  playerStatus.getStatusDetail());
            }
          }
        } else {
          if (view != null) {
            view.showNoContent();
          }
        }
      } else {
        contentVisible.set(false);
        if (view != null) {
          view.showNoContent();
        }
      }
    }
  }

  /**
   * Applies only to screenshare builds with a live view. The share view is hidden while content is
   * visible; otherwise a URL is built from the configured base, or a fixed default when no config
   * exists, plus the request UUID.
   */
  private void onScreenshareVisible() {
    if (!hasScreenshare) {
      return;
    }

    MainView view = getView();
    if (view == null) {
      return;
    }

    if (contentVisible.get()) {
      view.hideScreenshare();
    } else {
      ScreenShareConfig screenshare = screenShareRepository
          .getConfig();
      String baseUrl = screenshare != null?screenshare.baseUrl:"https://screenshare.example/?room_id=";
      String url = baseUrl + deviceRequest.UUID;
      String signature = SignatureUtil.sign(url, deviceRequest.UUID);
      // A non-empty signature replaces the whole URL; an empty one leaves the unsigned URL in use.
      if (!TextUtils.isEmpty(signature)) {
        url = signature;
      }
      view.showScreenshare(url);
    }
  }

  public int getRefreshInterval() {
    return AppUtils.getRefreshInterval(device, appConfig);
  }

  public int getSlideDuration() {
    return AppUtils.getSlideDuration(appConfig);
  }

  public boolean isSyncEnabled() {
    return AppUtils.isSyncEnabled(device, appConfig);
  }

  public void setLaunchReason(final String reason) {
    if (reason != null) {
      launchReason = reason;
    }
  }

  /**
   * Known cases get a user-facing message; any other error is sent to Crashlytics and nothing is
   * shown.
   */
  private void reportDeviceError(final Throwable err) {
    if (err instanceof UuidCollisionExhaustedException) {
      showError(ErrorObject.createTextType(context.getString(R.string.uuidCollision)));
    } else if (isAuthOrCertError(err)) {
      showError(ErrorObject.createTextType(context.getString(R.string.deviceAuthError)));
    } else {
      FirebaseCrashlytics.getInstance().recordException(err);
    }
  }

  private void cancelPreload() {
    if (preloadDisposable != null) {
      preloadDisposable.dispose();
      preloadDisposable = null;
    }
  }

  /**
   * Also cancels the worker controller, so every caller stops background sync together with the
   * auto-pair request.
   */
  private void cancelAutoPair() {
    disposeIfActive(autoPairDisposable);
    workerController.cancel();
  }

  public void checkVersion() {
    Disposable disposable = versionChecker.getLatestVersion(context,
            UpdateAppWorker.VERSION)
        .subscribeOn(RemoteMonitor.io())
        .observeOn(RemoteMonitor.mainThread())
        .doOnSubscribe(disp -> onVersionCheckStart(disp))
        .doFinally(() -> hideLoading())
        .subscribe(version -> onLatestVersionLoaded(version),
            error -> onVersionCheckError(error));
    addDisposable(disposable);
  }

  private void onVersionCheckStart(final Disposable disposable) {
    showLoading();
  }

  private void onLatestVersionLoaded(final String latest) {
    AppUpdater.handleLatestVersion(context, latest);
  }

  /**
   * The already-latest case arrives as an error and is shown through updateMessage, formatted with
   * its version. Other errors are ignored.
   */
  private void onVersionCheckError(final Throwable err) {
    if (err instanceof AppVersionLatestEx) {
      String msg = context.getResources()
          .getString(R.string.alreadyLatestVersion,
              ((AppVersionLatestEx) err).latestVersion);
      updateMessage.set(msg);
    }
  }

  /**
   * Unlike refreshView, this never shows the pairing screen; an unpaired, non-standalone state is
   * left as it is.
   */
  public void refreshState() {
    if (isStandalone) {
      showStandaloneMode();
    } else if (isPaired()) {
      showDeviceContent(false);
    }
  }

  public void onPlayerDataChangedPublic(final PlayerData playerInfo) {
    if (!isPaired()) {
      return;
    }

    showPlayer(false, playerInfo);
  }

  /**
   * Leaving standalone mode restarts the server flow from a clean state.
   */
  public void setStandalone(final boolean enabled) {
    isStandalone = enabled;

    refreshView();

    if (!isStandalone) {
      cancelAutoPair();
      checkNetworkAndStart();
    }
  }

  /**
   * The orientation is stored and applied only when it is non-empty and differs from the stored
   * value, ignoring case.
   */
  private void applyOrientation() {
    if (!TextUtils.isEmpty(device.orientation)
        && !prefs.getOrientation()
        .equalsIgnoreCase(device.orientation)) {
      prefs.setOrientation(device.orientation);

      MainView view =  getView();
      if (view != null) {
        view.applyOrientation(device.orientation);
      }
    }
  }

  /**
   * Restarts the workers only for an existing previous device whose interval changed, and only
   * with a complete pairing request.
   */
  private void restartIfIntervalChanged(final Device oldDevice) {
    if ((oldDevice != null)
        && oldDevice.isIntervalChange(device)
        && hasPairingRequest()) {
      runAppWorking();
    }
  }

  /**
   * Starts sync play for this session when the device enables it and stops it otherwise, so
   * turning the flag off on the server stops playback here.
   */
  private void registerSyncPlay() {
    syncPlayManager.addListener(this);
    if ((device != null) && device.syncPlay) {
      syncPlayManager.start(sessionId, appSettings.getSyncPlayConfig());
    } else {
      syncPlayManager.stop(sessionId);
    }
  }

  public void setScreenKeepOn(boolean keepOn) {
    if (keepOn) {
      screenController.keepScreenOn();
    } else {
      screenController.releaseScreenOn();
    }
  }

  /**
   * Fetches the device by request UUID and writes it to local storage; onDeviceChanged does
   * nothing with the result.
   */
  public void fetchDeviceAndSync() {
    addDisposable(requestProxy
        .getDevice(deviceRequest.UUID)
        .flatMap(d -> cacheDevice(d))
        .subscribeOn(RemoteMonitor.io())
        .observeOn(RemoteMonitor.mainThread())
        .doOnSubscribe(d -> onDeviceUpdateStart((Disposable) d))
        .doFinally(() -> hideLoading())
        .subscribe(d -> onDeviceChanged((Device) d)));
  }

  private SingleSource cacheDevice(final DeviceRest deviceRest) {
    return prefs.saveDevice(deviceRest.convertToDevice());
  }

  /**
   * Aligns the stored auto-update settings with the server flag. Example: the server disables
   * auto-update while the stored settings are on, so the off settings are stored and the worker is
   * rescheduled. Matching values leave the stored schedule untouched.
   */
  private void syncAutoUpdate() {
    boolean autoUpdateDisabled = device.isDisableAutoUpdate();

    AutoUpdate settings = prefs.getAutoUpdate();
    boolean storedOff = settings.isOff();
    if (storedOff != autoUpdateDisabled) {
      settings = autoUpdateDisabled
          ? AutoUpdate.autoUpdateOff()
          : AutoUpdate.autoUpdateDefault();

      prefs.setAutoUpdate(settings);

      UpdateAppWorker.schedule(context, settings);
    }
  }
}
