/*
 * Remote video slide that normally plays the direct URL from its slide data. When the base class
 * asks for a reload after repeated errors, it resolves the page URL with VimeoResolver on a
 * background scheduler and loads the result. pendingLoad holds that resolution so a newer request
 * or releasePlayer can cancel it.
 */
package dashboard;

import android.os.Bundle;
import android.text.TextUtils;

import app.ErrorConsumer;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import com.melrizo.player.view.slide.data.VimeoSlideData;

import vimeo.VimeoResolver;

public class VimeoFragment extends RemoteVideoFragment<VimeoSlideData> {

    private Disposable pendingLoad;

    public static VimeoFragment newInstance(VimeoSlideData data, int slideIndex, int slideCount) {
        VimeoFragment fragment = new VimeoFragment();
        Bundle bundle = SlideFragment.createArguments(data, slideIndex, slideCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void resolveSource(String url, boolean reload) {
        if (reload) {
            if (pendingLoad != null) pendingLoad.dispose();
            // Any earlier resolution is disposed first, so only the latest result reaches
            // setUrlAndLoad on the main thread, and failures go to ErrorConsumer.
            pendingLoad = Single.fromCallable(() -> extractVideoUrl(url))
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.mainThread())
                    .subscribe(x -> setUrlAndLoad(x), new ErrorConsumer());
        } else {
            // Without reload the url argument is ignored and slideData.directUrl is loaded.
            setUrlAndLoad(slideData.directUrl);
        }
    }

    private static String extractVideoUrl(String page) {
        String oEmbedResult = new VimeoResolver(page).resolve();
        // An empty result is turned into an error, so the subscription's error path runs and
        // nothing is loaded.
        if (TextUtils.isEmpty(oEmbedResult)) {
            throw new NullPointerException();
        }
        return oEmbedResult;
    }

    @Override
    protected void releasePlayer() {
        super.releasePlayer();
        if (pendingLoad != null) { pendingLoad.dispose(); pendingLoad = null; }
    }

    @Override
    protected Long getPlaybackPosition() { return videoView != null ? videoView.getCurrentPosition() : null; }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
