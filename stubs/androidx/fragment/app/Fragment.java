// Stand-in for androidx.fragment.app.Fragment (androidx is not served here): a small working fragment.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
  static final int INITIALIZED = 0, CREATED = 1, STARTED = 2, RESUMED = 3;
  int state = INITIALIZED;
  int containerId;
  FragmentManager manager;
  private final FragmentManager children = new FragmentManager(null, this);
  private Bundle arguments;
  private View view;

  public Fragment() {}

  public void setArguments(Bundle args) { arguments = args; }

  public final Bundle requireArguments() {
    if (arguments == null) throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
    return arguments;
  }

  public Context getContext() { return manager == null ? null : manager.context(); }

  public final Context requireContext() {
    Context c = getContext();
    if (c == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
    return c;
  }

  public final FragmentActivity getActivity() { return manager == null ? null : manager.activity(); }
  public final Fragment getParentFragment() { return manager == null ? null : manager.parent; }
  public final String getString(int resId) { return requireContext().getString(resId); }
  public final boolean isAdded() { return manager != null; }
  public final boolean isResumed() { return state == RESUMED; }
  public View getView() { return view; }
  public final FragmentManager getChildFragmentManager() { return children; }

  /**
   * Overrides need not call super in this stub, whereas the real Fragment throws
   * SuperNotCalledException when a lifecycle override leaves out the super call.
   */
  public void onAttach(Context context) {}
  public void onCreate(Bundle savedInstanceState) {}
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
  public void onStart() {}
  public void onResume() {}
  public void onPause() {}
  public void onStop() {}
  public void onDestroyView() {}
  public void onDestroy() {}
  public void onDetach() {}

  /** Runs the callbacks between the current state and target; children follow (after going up, before going down). */
  void moveTo(int target) {
    while (state < target && manager != null) {
      state++;
      if (state == CREATED) {
        onAttach(getContext());
        // Saved state is always null in this stub; the real Fragment passes the saved Bundle when
        // it is recreated.
        onCreate(null);
        ViewGroup container = manager.container(containerId);
        view = onCreateView(LayoutInflater.from(getContext()), container, null);
        if (view != null && container != null) container.addView(view);
      } else if (state == STARTED) {
        onStart();
      } else {
        onResume();
      }
      children.dispatch(state);
    }
    while (state > target && manager != null) {
      children.dispatch(--state);
      if (state == STARTED) {
        onPause();
      } else if (state == CREATED) {
        onStop();
      } else {
        onDestroyView();
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
        onDestroy();
        onDetach();
        manager = null;
      }
    }
  }
}
