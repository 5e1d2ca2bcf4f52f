package app;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Error handler for work whose failure needs no action.
 */
public class SilentErrorConsumer implements Consumer<Throwable> {
  @Override
  public void accept(Throwable error) {
  }
}
