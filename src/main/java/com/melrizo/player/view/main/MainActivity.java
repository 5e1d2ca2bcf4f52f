/*
 * Runs the player's main screen: onCreate finds the views, builds MainViewModel with its
 * collaborators and a HostBridge over its comManager, then binds each observable field of the view
 * model to a draw method. Lifecycle callbacks forward to the view model and mark the app
 * foreground or background, and resume also asks it to recover when no content fragment is shown.
 * Through MainView, the view model makes this activity show content as a DisplayFragment, remove
 * it with a message, show dialogs, toasts, the screenshare page and an orientation, or print a
 * page.
 */
package com.melrizo.player.view.main;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.Analytics;

import com.melrizo.player.App;
import com.melrizo.player.AppStatus;
import com.melrizo.player.R;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.AppLog;
import com.melrizo.player.util.AppUtils;
import com.melrizo.player.util.ConnectionMonitor;
import com.melrizo.player.util.EsperClient;
import com.melrizo.player.util.HostBridge;
import com.melrizo.player.util.LocalContentStore;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.ErrorObject;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.PowerByMelriZo;

import command.CommandRepository;

import screenshare.ScreenShareRepository;

import source.DataSource;

import storage.LocalStore;

import store.AppSettings;
import store.UuidProvider;

import ui.MainView;

import version.VersionChecker;

/**
 * The player's main screen. It builds the view model with its collaborators, follows the
 * activity lifecycle and draws the view model's state: the pairing code, errors, the offline
 * indicator, messages and the content.
 */
public class MainActivity extends FragmentActivity implements MainView {
  /**
   * Both are set in onCreate and stay null before it.
   */
  public MainViewModel viewModel;
  public HostBridge hostBridge;

  private TextView pairingCode;
  private TextView autoPairingUrl;
  private TextView errorText;
  private ImageView errorImage;
  private TextView message;
  private View pairingPanel;
  private View content;
  private WebView screenshare;
  /**
   * The last value given to showDownloadingStatus; drawProgress hides the bar while it is false.
   */
  private boolean downloadingStatusShown;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    pairingPanel = findViewById(R.id.pairing_panel);
    pairingCode = findViewById(R.id.pairing_code);
    autoPairingUrl = findViewById(R.id.auto_pairing_url);
    errorText = findViewById(R.id.error_text);
    errorImage = findViewById(R.id.error_image);
    message = findViewById(R.id.message);
    content = findViewById(R.id.content);
    screenshare = findViewById(R.id.screenshare);

    AppSettings settings = App.getInstance().settings;
    RequestProxy requestProxy = new RequestProxy(settings);
    // The single RequestProxy is shared by the view model, the version checker and the command
    // repository.
    viewModel = new MainViewModel(this, new DataSource(this), new LocalStore(this),
        new UuidProvider(), requestProxy, new VersionChecker(requestProxy), settings,
        new ConnectionMonitor(settings), new EsperClient(this), new CommandRepository(requestProxy),
        new ScreenShareRepository(this), new LocalContentStore(this), new Analytics());
    // getStringExtra gives null when the intent carries no launch reason.
    viewModel.setLaunchReason(getIntent().getStringExtra(AppUtils.EXTRA_LAUNCH_REASON));
    viewModel.attachView(this);
    // Needs the view model's comManager, so it can only be built after the view model.
    hostBridge = new HostBridge(viewModel.comManager);

    // Each binding draws once now and again on every change, so the views start in step with the
    // view model.
    bind(viewModel.pairingRequired, this::drawPairing);
    // Pairing state drives both the pairing panel and the progress bar.
    bind(viewModel.pairedState, () -> {
      drawPairing();
      drawProgress();
    });
    bind(viewModel.pairingCode, () -> pairingCode.setText((String) viewModel.pairingCode.get()));
    bind(viewModel.autoPairingUrl,
        () -> autoPairingUrl.setText((String) viewModel.autoPairingUrl.get()));
    bind(viewModel.errorObject, this::drawError);
    // Visible content hides the pairing panel, so the panel is redrawn too; INVISIBLE keeps the
    // container's layout space.
    bind(viewModel.contentVisible, () -> {
      content.setVisibility(viewModel.contentVisible.get() ? View.VISIBLE : View.INVISIBLE);
      drawPairing();
    });
    bind(viewModel.offlineIndicatorVisible, () -> findViewById(R.id.offline_indicator)
        .setVisibility(viewModel.offlineIndicatorVisible.get() ? View.VISIBLE : View.GONE));
    bind(viewModel.updateMessage, () -> message.setText(viewModel.getUpdateMessage()));
    bind(viewModel.progress, this::drawProgress);
    // Applies the stored setting and redraws the bar, which the bindings above drew while the
    // setting was still false.
    showDownloadingStatus(settings.isDownloadingStatusShown());
    // Called last, once the view is attached and every binding is in place.
    viewModel.create();
  }

  /**
   * Change callbacks can come from any thread, so drawing goes through runOnUiThread; the first
   * draw runs directly, since onCreate is on the UI thread.
   */
  private void bind(Observable field, Runnable draw) {
    field.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
      @Override
      public void onPropertyChanged(Observable sender, int propertyId) {
        runOnUiThread(draw);
      }
    });
    draw.run();
  }

  private void drawPairing() {
    // The panel shows for pairing only when pairing is required, the device is unpaired and no
    // content is visible; any error shows it as well.
    boolean shown = viewModel.pairingRequired.get() && !viewModel.pairedState.get()
        && !viewModel.contentVisible.get();
    pairingPanel.setVisibility(shown || viewModel.errorObject.get() != null
        ? View.VISIBLE : View.GONE);
  }

  /** The download progress shows, when enabled, while a paired device's media is incomplete. */
  private void drawProgress() {
    ProgressBar bar = findViewById(R.id.download_progress);
    // progress is a fraction checked against 1; 0.42 sets 42.
    bar.setProgress(Math.round(viewModel.progress.get() * 100));
    // The bar shows only with the setting on, a paired device and progress under 1.
    bar.setVisibility(downloadingStatusShown && viewModel.pairedState.get()
        && viewModel.progress.get() < 1 ? View.VISIBLE : View.GONE);
  }

  private void drawError() {
    ErrorObject error = (ErrorObject) viewModel.errorObject.get();
    errorImage.setVisibility(error != null && error.type == ErrorObject.TYPE_IMAGE
        ? View.VISIBLE : View.GONE);
    // Cleared first so that no earlier error text remains for an image error or for no error.
    errorText.setText(null);
    if (error != null && error.type == ErrorObject.TYPE_IMAGE) {
      errorImage.setImageResource(error.imageRes);
      errorImage.setBackgroundResource(error.backgroundRes);
    } else if (error != null && error.type == ErrorObject.TYPE_NETWORK) {
      errorText.setText(R.string.networkError);
    } else if (error != null && error.type == ErrorObject.TYPE_ADMIN) {
      // The admin message is formatted with the error's state.
      errorText.setText(getString(R.string.adminConnection, error.state));
    } else if (error != null) {
      errorText.setText(error.message);
    }
    // Errors also open the pairing panel, so its visibility is recomputed.
    drawPairing();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Foreground is marked before the view model starts, and background before it stops in onStop.
    App.getInstance().appStatus.setState(AppStatus.State.FOREGROUND);
    viewModel.start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    viewModel.resume();
    // true tells the view model that the content container is empty, for example after content was
    // removed.
    viewModel.checkAndRecover(getSupportFragmentManager().findFragmentById(R.id.content) == null);
  }

  @Override
  protected void onPause() {
    viewModel.pause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    App.getInstance().appStatus.setState(AppStatus.State.BACKGROUND);
    viewModel.stop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    viewModel.destroy();
    super.onDestroy();
  }

  /**
   * Prints the page through Android's print service.
   */
  public void printWebView(WebView webView) {
    // The page is printed as a job named after the app, with default attributes.
    getSystemService(PrintManager.class).print(getString(R.string.app_name), webView.createPrintDocumentAdapter("page"),
        new PrintAttributes.Builder().build());
  }

  @Override
  public void showLoading() {
    findViewById(R.id.loading).setVisibility(View.VISIBLE);
  }

  @Override
  public void hideLoading() {
    findViewById(R.id.loading).setVisibility(View.GONE);
  }

  @Override
  public void onScreenReady() {
    AppLog.info("MainActivity::onScreenReady");
  }

  @Override
  public void showMessage(String msg, boolean isAlert) {
    // Alerts wait for OK; other messages show as a long toast.
    if (isAlert) {
      new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, null)
          .show();
    } else {
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void showLaunchCode(String launchCode) {
    ((TextView) findViewById(R.id.status_line)).setText(launchCode);
  }

  @Override
  public void showDownloadingStatus(boolean shown) {
    downloadingStatusShown = shown;
    // Redraws at once so the bar follows the new setting.
    drawProgress();
  }

  @Override
  public void showOfflineIndicator(boolean shown) {
    // Only logs; the indicator itself follows offlineIndicatorVisible through its binding.
    AppLog.info("MainActivity::showOfflineIndicator " + shown);
  }

  @Override
  public void onSettingSaved() {
    Toast.makeText(this, R.string.settingSaved, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void applyAppConfig(AppConfig appConfig) {
    AppLog.info("MainActivity::applyAppConfig");
  }

  @Override
  public void showVersionMessage(String msg) {
    message.setText(msg);
  }

  @Override
  public void onReset() {
    viewModel.resetDevice();
  }

  /**
   * Shows the content in the content container. With preserveUrl, content already on screen
   * stays.
   */
  @Override
  public void showContent(boolean preserveUrl, PlayerData data, PowerByMelriZo poweredBy) {
    // A non-null poweredBy shows the powered-by text; null clears the message.
    message.setText(poweredBy != null ? getString(R.string.poweredBy) : null);
    // A new DisplayFragment replaces the content unless preserveUrl is set and a fragment is
    // already there; commit runs later, so a lookup right after it may still find the old one.
    if (!preserveUrl || getSupportFragmentManager().findFragmentById(R.id.content) == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.content, DisplayFragment.newInstance(data)).commit();
    }
  }

  private void removeContent(int textRes) {
    Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
    if (shown != null) {
      getSupportFragmentManager().beginTransaction().remove(shown).commit();
    }
    message.setText(textRes);
  }

  @Override
  public void onDeviceBound(Device device) {
    setTitle(device.deviceName);
  }

  @Override
  public void showNoContent() {
    removeContent(R.string.noContent);
  }

  @Override
  public void showAccountExpired() {
    removeContent(R.string.accountExpired);
  }

  @Override
  public void showPlayerStatus(String deviceName, boolean preserve, String detail) {
    // With preserve the shown content stays; either way the message reads deviceName, a colon and
    // detail.
    if (!preserve) {
      removeContent(R.string.noContent);
    }
    message.setText(deviceName + ": " + detail);
  }

  @Override
  public void hideScreenshare() {
    screenshare.setVisibility(View.GONE);
  }

  @Override
  public void showScreenshare(String url) {
    screenshare.setVisibility(View.VISIBLE);
    screenshare.loadUrl(url);
  }

  @Override
  public void applyOrientation(String orientation) {
    // Matched ignoring case; any other value, null included, gives the unspecified orientation.
    setRequestedOrientation("portrait".equalsIgnoreCase(orientation)
        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        : "landscape".equalsIgnoreCase(orientation)
        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }
}
