// Stand-in for androidx.fragment.app.FragmentManager: holds the fragments of an activity or a parent fragment.
package androidx.fragment.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the androidx manager, this one has no back stack, popBackStack or
 * executePendingTransactions, and keeps no state across activity recreation.
 */
public class FragmentManager {
  final FragmentActivity host;
  final Fragment parent;
  private final List<Fragment> fragments = new ArrayList<>();
  private int state = Fragment.INITIALIZED;

  FragmentManager(FragmentActivity host, Fragment parent) {
    this.host = host;
    this.parent = parent;
  }

  public FragmentTransaction beginTransaction() { return new FragmentTransaction(this); }

  public Fragment findFragmentById(int id) {
    for (int i = fragments.size() - 1; i >= 0; i--) if (fragments.get(i).containerId == id) return fragments.get(i);
    return null;
  }

  public List<Fragment> getFragments() { return new ArrayList<>(fragments); }

  Context context() { return host != null ? host : parent.getContext(); }
  FragmentActivity activity() { return host != null ? host : parent.getActivity(); }

  ViewGroup container(int id) {
    View v = host != null ? host.findViewById(id) : parent.getView() == null ? null : parent.getView().findViewById(id);
    return v instanceof ViewGroup ? (ViewGroup) v : null;
  }

  void add(Fragment f, int containerId) {
    f.manager = this;
    f.containerId = containerId;
    fragments.add(f);
    f.moveTo(state);
  }

  void remove(Fragment f) {
    if (!fragments.remove(f)) return;
    f.moveTo(Fragment.INITIALIZED);
    f.manager = null;
  }

  /** Moves every held fragment to the host's new state. */
  void dispatch(int newState) {
    state = newState;
    for (Fragment f : getFragments()) if (f.manager == this) f.moveTo(newState);
  }
}
