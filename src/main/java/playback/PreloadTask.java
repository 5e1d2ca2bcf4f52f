package playback;

import io.reactivex.rxjava3.core.Single;

/** A background preload job; true when everything was loaded. */
public interface PreloadTask {
  Single<Boolean> execute();
}
