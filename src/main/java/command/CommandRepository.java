package command;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.AppLog;
import com.melrizo.player.vo.Command;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import remote.RemoteMonitor;

/** The device's pending remote commands on the server, and their results sent back. */
public class CommandRepository {
  private final RequestProxy proxy;

  public CommandRepository(RequestProxy proxy) {
    this.proxy = proxy;
  }

  public Single<List<Command>> getCommands(String uuid) {
    return proxy.getCommands(uuid);
  }

  /** Sends a command's result in the background; a failed send is only logged. */
  public void sendResult(String uuid, String commandId, String result) {
    proxy.sendCommandResult(uuid, commandId, result)
        .subscribeOn(RemoteMonitor.io())
        .subscribe(r -> { }, e -> AppLog.info("CommandRepository::sendResult " + e));
  }
}
