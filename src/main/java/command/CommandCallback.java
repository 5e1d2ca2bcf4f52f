package command;

/** Answers the sender of a remote command with a CommandExecution result. */
public interface CommandCallback {
  void respond(String result);
}
