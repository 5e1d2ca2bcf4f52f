package control;

import com.melrizo.player.vo.Command;
import com.melrizo.player.vo.CommandExecution;
import com.melrizo.player.vo.ComConnection;

import command.CommandCallback;

import java.util.List;

/** Hands a remote command fetched from the server to its listener and answers it. */
public class RemoteControl {
  /** Receives remote commands. */
  public interface Listener {
    void onMessage(String message, boolean isAlert);

    void onReset();

    /** Refresh command; the listener answers through the callback. */
    boolean handleCommand(CommandCallback cb);

    void handleComCommand(ComConnection connection, List command, CommandCallback cb);
  }

  private final Listener listener;

  public RemoteControl(Listener listener) {
    this.listener = listener;
  }

  /** Runs one command on the main thread; unknown types are answered with an error. */
  public void execute(Command command, CommandCallback cb) {
    String type = String.valueOf(command.type);
    switch (type) {
      case "message":
        listener.onMessage(command.message, command.alert);
        cb.respond(CommandExecution.RESPONSE_OK);
        break;
      case "reset":
        listener.onReset();
        cb.respond(CommandExecution.RESPONSE_OK);
        break;
      case "refresh":
        listener.handleCommand(cb);
        break;
      case "com":
        listener.handleComCommand(new ComConnection(command._id), command.args, cb);
        break;
      default:
        cb.respond(CommandExecution.RESPONSE_ERROR);
    }
  }
}
