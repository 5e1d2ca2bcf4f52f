// Stand-in for androidx.fragment.app.FragmentTransaction: its operations run at once on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
  private final FragmentManager manager;
  private final List<Runnable> ops = new ArrayList<>();

  FragmentTransaction(FragmentManager manager) { this.manager = manager; }

  public FragmentTransaction add(int containerId, Fragment f) {
    ops.add(() -> manager.add(f, containerId));
    return this;
  }

  public FragmentTransaction replace(int containerId, Fragment f) {
    ops.add(() -> {
      for (Fragment old : manager.getFragments()) if (old.containerId == containerId) manager.remove(old);
    });
    return add(containerId, f);
  }

  public FragmentTransaction remove(Fragment f) {
    ops.add(() -> manager.remove(f));
    return this;
  }

  /**
   * Runs the operations at once, unlike the real commit, which schedules them on the main thread.
   */
  public int commit() {
    commitNow();
    return -1;
  }

  public void commitNow() {
    for (Runnable op : ops) op.run();
    ops.clear();
  }
}
