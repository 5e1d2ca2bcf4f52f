package dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melrizo.player.App;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.slide.data.SlideData;

import java.util.HashMap;
import java.util.Map;

import remote.RemoteMonitor;

/**
 * Base of every slide. It reads slideData from the "DATA_KEY" argument, inflates getLayoutId()
 * into rootView and calls setupView; it answers the host's playback calls and, when it pauses,
 * keeps its playback position in the host's bookmarks under the slide's asset id.
 */
public abstract class SlideFragment<DATA extends SlideData> extends Fragment {
    static final String DATA_KEY = "DATA_KEY";
    static final String COUNT_KEY = "COUNT_KEY";

    protected DATA slideData;
    protected ViewGroup rootView;
    protected final RemoteMonitor schedulers = App.getInstance().remoteMonitor;
    /** Playback positions in ms by asset id; the parent DisplayFragment's map once attached. */
    protected Map<String, Long> bookmarks = new HashMap<>();
    private boolean muted;

    public static Bundle createArguments(SlideData data, int slideIndex, int slideCount) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_KEY, data);
        bundle.putInt(COUNT_KEY, slideCount);
        return bundle;
    }

    protected abstract int getLayoutId();

    protected void setupView(View view) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof DisplayFragment) {
            bookmarks = ((DisplayFragment) getParentFragment()).bookmarks;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slideData = (DATA) requireArguments().getSerializable(DATA_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        setupView(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        Long position = slideData.asset == null ? null : getPlaybackPosition();
        if (position != null) {
            bookmarks.put(slideData.asset._id, position);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /** The slide is the one on screen. */
    public boolean isActive() {
        return isResumed();
    }

    public boolean isMuted() {
        return muted;
    }

    protected void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** Pauses or resumes the slide's own playback; false when it has none to drive. */
    public boolean setPaused(boolean paused, boolean reload) {
        return false;
    }

    public boolean hasOwnPlayback() {
        return false;
    }

    /** The position to bookmark in ms, or null when the slide has none. */
    protected Long getPlaybackPosition() {
        return null;
    }

    protected void restoreBookmark() {
    }

    /** Called by the host once the slide is shown and the host is idle. */
    public void onReadyToShow() {
    }

    public boolean onPlaybackError(boolean canContinueToPlay, boolean showSlidePlaybackError) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }
}
