package com.melrizo.player.util;

import android.media.MediaPlayer;

import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.KioskSession;

import dashboard.HostMessageReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main activity's bridge between dashboard pages and the device: page data to the COM link
 * or the sensor log, kiosk media sessions, and host messages to every listening slide.
 */
public class HostBridge {
  /** A slide that takes host messages. */
  public interface Listener extends HostMessageReceiver {
  }

  private final ComManager comManager;
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  /** Plays the kiosk session's current media. */
  public MediaPlayer player;

  public HostBridge(ComManager comManager) {
    this.comManager = comManager;
  }

  public void addListener(Listener listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /** Hands a host message to every listening page. */
  public void postMessage(String data) {
    for (Listener listener : listeners) listener.postMessageToPage(data);
  }

  /**
   * "sendDataToCom" goes over the COM link, and its result (OK or ERROR) goes to the pages; sensor
   * data is logged.
   */
  public void sendData(String event, JSONObject data) {
    if ("sendDataToCom".equals(event)) {
      comManager.handleCommand(new ComConnection(event), Collections.singletonList(data.toString()),
          this::postMessage);
    } else {
      Logger.log("Sensor data " + data);
    }
  }

  /** Opens a session on the payload's "medias" URLs; null when it has none. */
  public KioskSession loadMedias(String slideId, JSONObject payload) {
    JSONArray array = payload.optJSONArray("medias");
    if (array == null) return null;
    List<String> medias = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) medias.add(array.optString(i));
    return new KioskSession(slideId, medias);
  }

  /** Plays the session's media at the payload's "index", in place of the one playing. */
  public void playMedia(KioskSession session, JSONObject payload) {
    int index = payload.optInt("index");
    if (session != null && index >= 0 && index < session.medias.size()) {
      endSession(session);
      player = new MediaPlayer();
      player.setOnPreparedListener(MediaPlayer::start);
      try {
        player.setDataSource(session.medias.get(index));
        player.prepareAsync();
      } catch (IOException e) {
        Logger.log("Kiosk " + session.slideId + " cannot play " + e);
      }
    }
  }

  /** Stops and releases the media player. */
  public void endSession(KioskSession session) {
    if (player != null) {
      player.release();
      player = null;
    }
  }
}
