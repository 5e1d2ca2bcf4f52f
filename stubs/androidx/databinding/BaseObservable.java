// Stand-in for androidx.databinding.BaseObservable: keeps the callbacks and calls them on notifyChange().
package androidx.databinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lacks the library's notifyPropertyChanged method; only notifyChange is offered here.
 */
public class BaseObservable implements Observable {
  private final List<OnPropertyChangedCallback> callbacks = new CopyOnWriteArrayList<>();

  @Override public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) { callbacks.add(callback); }

  @Override public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) { callbacks.remove(callback); }

  public void notifyChange() {
    for (OnPropertyChangedCallback c : callbacks) c.onPropertyChanged(this, 0);
  }
}
