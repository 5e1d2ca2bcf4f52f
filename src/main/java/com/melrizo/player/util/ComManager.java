package com.melrizo.player.util;

import android.content.Context;

import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.ComData;
import com.melrizo.player.vo.CommandExecution;

import command.CommandCallback;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import stubs.com.ComLink;

/**
 * Holds the link to the external COM hardware, opened for a manufacturer, type and data, and sends
 * it the remote COM commands, answering each through its callback.
 */
public class ComManager {
  private ComLink link;

  public ComManager(Context context) {
  }

  /** The device's COM data; a device without any leaves the link as it is. */
  public void setComData(ComData data) {
    if (data != null) {
      configure(data.manufacturer, data.comType, data.comData);
    }
  }

  public synchronized void configure(String manufacturer, String comType, String comData) {
    if (link != null && Objects.equals(link.manufacturer, manufacturer)
        && Objects.equals(link.comType, comType) && Objects.equals(link.comData, comData)) {
      return;
    }
    stop();
    link = ComLink.open(manufacturer, comType, comData);
  }

  public synchronized void handleCommand(ComConnection connection, List command,
      CommandCallback callback) {
    String reply = link == null || command == null ? null : link.send(((List<?>) command).stream()
        .map(String::valueOf).collect(Collectors.joining(" ")));
    callback.respond(reply != null ? CommandExecution.RESPONSE_OK : CommandExecution.RESPONSE_ERROR);
  }

  public synchronized void stop() {
    if (link != null) {
      link.close();
      link = null;
    }
  }
}
