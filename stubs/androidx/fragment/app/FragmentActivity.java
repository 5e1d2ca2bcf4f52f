// Stand-in for androidx.fragment.app.FragmentActivity: an Activity that hands its lifecycle to its fragments.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
  private final FragmentManager fragments = new FragmentManager(this, null);

  public FragmentManager getSupportFragmentManager() { return fragments; }

  /**
   * Unlike androidx, which creates fragments in onCreate, they stay INITIALIZED here until
   * onStart.
   */
  @Override protected void onStart() {
    super.onStart();
    fragments.dispatch(Fragment.STARTED);
  }

  @Override protected void onResume() {
    super.onResume();
    fragments.dispatch(Fragment.RESUMED);
  }

  @Override protected void onPause() {
    fragments.dispatch(Fragment.STARTED);
    super.onPause();
  }

  @Override protected void onStop() {
    fragments.dispatch(Fragment.CREATED);
    super.onStop();
  }

  @Override protected void onDestroy() {
    fragments.dispatch(Fragment.INITIALIZED);
    super.onDestroy();
  }
}
