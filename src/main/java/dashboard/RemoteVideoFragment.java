/*
 * Base for slides that play a remote video in a VideoView bound to the ExoPlayer shared by the
 * parent SlideHostFragment. Subclasses implement resolveSource, and setUrlAndLoad stores a URL in
 * slideData.resolvedUrl and passes it to loadVideo. onResume creates the view, then loads, seeks
 * or resolves depending on resolvedUrl and the two load flags. onPause and onStop release the view
 * and clear those flags. The player callbacks reset or count errors, and repeated failures rebuild
 * the view and show an error overlay.
 */
package dashboard;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.PlaybackException;
import com.melrizo.player.R;
import com.melrizo.player.view.main.VideoView;
import com.melrizo.player.view.slide.data.RemoteVideoSlideData;

import playback.PlaybackErrors;

public abstract class RemoteVideoFragment<DATA extends RemoteVideoSlideData> extends SlideFragment<DATA> implements VideoView.Listener {
    protected VideoView videoView;

    private View errorView;

    /**
     * Counts player errors since the last onReady, and onPlayerError uses it to choose between a
     * plain retry, rebuilding the view and showing the error overlay.
     */
    private int errorCount = 0;
    private boolean sourceLoaded; // set once a source has been handed to the player
    private boolean pendingReload; // set once the player reports it is ready

    protected abstract void resolveSource(String slideUrl, boolean reload);

    /**
     * Only slides with detachOnRelease have their view taken out of rootView, so a released view
     * of any other slide stays attached.
     */
    private void removeVideoView() {
        if (slideData != null && slideData.detachOnRelease) {
            if (rootView != null) rootView.removeView(videoView);
        }
    }

    private void hideErrorView() {
        View errorView = this.errorView;
        if (errorView != null) errorView.setVisibility(View.GONE);
    }

    private void createVideoView() {
        // The layout depends on detachOnRelease. Inflating without attaching lets addView put the
        // view at index 0, so it is drawn beneath rootView's later children.
        videoView = (VideoView) LayoutInflater.from(getContext()).inflate(slideData.detachOnRelease ? R.layout.video_view_detachable : R.layout.video_view, rootView, false);
        videoView.setListener(this);
        rootView.addView(videoView, 0);
        pendingReload = false;
    }

    private boolean isPlayerReady() {
        return isAdded() && videoView != null;
    }

    private void pausePlayback() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * With alwaysSeek a negative start position becomes 0, so onEnded rewinds to the beginning.
     * onReady passes getStartPosition through unchanged.
     */
    private void seekToSavedPosition(boolean alwaysSeek) {
        if (videoView != null) {
            long position = slideData.getStartPosition();
            if (alwaysSeek && position < 0L) position = 0L;
            videoView.seekTo(position);
        }
    }

    private void releaseVideoView() {
        // The flags are cleared so the next onResume loads afresh. videoView is nulled even if release
        // throws.
        try {
            sourceLoaded = false;
            pendingReload = false;
            if (videoView != null) {
                videoView.release();
                removeVideoView();
            }
        } catch (Exception e) {
            //Ignore
        }
        videoView = null;
    }

    private void resumePlayback() {
        if (videoView != null) videoView.resume();
    }

    @Override
    protected int getLayoutId() { return R.layout.slide_remote_video; }

    @Override
    protected void setupView(View view) { /* Do nothing */ }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Trace from errorCount 0: errors 1 and 2 call resolveSource without reload. Error 3 also
        // rebuilds the view first. Errors 4 and up show the overlay, clear resolvedUrl and resolve
        // with reload, and error 6 rebuilds the view again. onReady sets the count back to 0.
        if (isPlayerReady()) {
            errorCount++;
            // Recreate the video view on every third error
            if (errorCount % 3 == 0) {
                releaseVideoView();
                createVideoView();
            }
            if (errorCount > 3) {
                if (PlaybackErrors.isNetworkError(error)) {
                    showError(getString(R.string.network_error_title), getString(R.string.network_error_message));
                } else {
                    showErrorDetails(getString(R.string.playback_error_title), getString(R.string.playback_error_message), String.valueOf(error.errorCode));
                }
                // Cleared so the next onResume resolves the source again instead of loading the failed
                // URL.
                slideData.resolvedUrl = "";
                resolveSource(slideData.sourceUrl, true);
            } else {
                resolveSource(slideData.sourceUrl, false);
            }
        }
    }

    @Override
    public void onReady() {
        hideErrorView();
        errorCount = 0;
        // Clearing sourceLoaded and setting pendingReload makes the next onResume seek to the
        // saved position on an active slide instead of loading the URL again.
        sourceLoaded = false;
        pendingReload = true;
        if (isPlayerReady() && this.isActive()) seekToSavedPosition(false);
    }

    @Override
    public boolean setPaused(boolean paused, boolean reload) {
        // Returns false until the player is ready. paused true pauses and false resumes.
        if (!isPlayerReady()) return false;
        if (paused) pausePlayback();
        else resumePlayback();
        return true;
    }

    @Override
    public boolean hasOwnPlayback() { return true; }

    @Override
    public void onEnded() {
        if (isPlayerReady()) seekToSavedPosition(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing releases the view and clears both load flags, so the following onResume builds a
        // new view and loads or resolves from scratch.
        releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreBookmark();

        String url = this.slideData.resolvedUrl;
        if (videoView == null && rootView != null) createVideoView();

        // With a stored URL, a view that has had no source and no ready report gets loadVideo, and
        // a ready player on an active slide seeks. With no stored URL the subclass resolves
        // sourceUrl.
        if (!TextUtils.isEmpty(url)) {
            if (!sourceLoaded && !pendingReload) {
                loadVideo(url);
            } else if (pendingReload && this.isActive()) {
                seekToSavedPosition(false);
            }
        } else {
            resolveSource(this.slideData.sourceUrl, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    /**
     * The URL is kept in resolvedUrl only while a view exists, so a URL that arrives after release
     * is dropped.
     */
    protected void setUrlAndLoad(String url) {
        if (videoView != null) {
            this.slideData.resolvedUrl = url;
            loadVideo(url);
        }
    }

    protected void releasePlayer() {
        releaseVideoView();
    }

    protected void loadVideo(String url) {
        if (videoView == null) return;
        // Set before the parent player check, so onResume does not try this load again until release.
        sourceLoaded = true;
        long startPosition = slideData.getStartPosition();
        com.google.android.exoplayer2.ExoPlayer player = getParentPlayer();
        if (player == null) return;
        videoView.setPlayer(player);
        if (this.isMuted()) videoView.setVolume(0);
        videoView.play(url, startPosition);
    }

    /**
     * A parent that is not a SlideHostFragment, or no parent at all, gives null. loadVideo then
     * stops after setting sourceLoaded, without playing.
     */
    protected com.google.android.exoplayer2.ExoPlayer getParentPlayer() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof com.melrizo.player.view.base.SlideHostFragment)
            return ((com.melrizo.player.view.base.SlideHostFragment) fragment).getSharedPlayer();
        return null;
    }

    public void showError(String errorTitle, String errorContent) {
        showErrorDetails(errorTitle, errorContent, null);
    }

    public void showErrorDetails(String errorTitle, String errorContent, String errorCode) {
        if (rootView == null) return;
        // errorView is kept here so that hideErrorView, called from onReady, can hide the overlay
        // again.
        errorView = rootView.findViewById(R.id.error_container);
        TextView tvError = rootView.findViewById(R.id.error_text);
        String desc = slideData.getDescription();
        // For description D, title T, code 1002 and content C, the text is D, a blank line, T
        // (1002), a new line and C. Null parts are left out along with their separators.
        tvError.setText(((desc != null) ? desc + "\n\n" : "") + errorTitle
                + ((errorCode != null) ? (" (" + errorCode + ")") : "")
                + ((errorContent != null) ? ("\n" + errorContent) : ""));
        errorView.setVisibility(View.VISIBLE);
    }
}
