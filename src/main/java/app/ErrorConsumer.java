package app;

import com.melrizo.player.util.Logger;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Error handler for Rx chains whose failure is only logged.
 */
public class ErrorConsumer implements Consumer<Throwable> {
  @Override
  public void accept(Throwable error) {
    Logger.log("Rx error " + error);
  }
}
