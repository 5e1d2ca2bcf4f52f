// Stand-in for androidx.databinding.ObservableFloat: a float that notifies its callbacks when it changes.
package androidx.databinding;

public class ObservableFloat extends BaseObservable {
  private float value;

  public ObservableFloat(float value) { this.value = value; }

  public float get() { return value; }

  public void set(float value) {
    if (value != this.value) {
      this.value = value;
      notifyChange();
    }
  }
}
