// Stand-in for androidx.databinding.ObservableField: a value that notifies its callbacks when it changes.
package androidx.databinding;

import java.util.Objects;

public class ObservableField<T> extends BaseObservable {
  private T value;

  public ObservableField() {}

  public T get() { return value; }

  public void set(T value) {
    if (!Objects.equals(value, this.value)) {
      this.value = value;
      notifyChange();
    }
  }
}
