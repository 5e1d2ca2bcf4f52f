/*
 * Remote video slide whose sourceUrl is played as it is, through setUrlAndLoad.
 */
package dashboard;

import android.os.Bundle;

import com.melrizo.player.view.slide.data.VideoStreamSlideData;

public class VideoStreamFragment extends RemoteVideoFragment<VideoStreamSlideData> {

    public static VideoStreamFragment newInstance(VideoStreamSlideData data, int slideIndex, int slideCount) {
        VideoStreamFragment fragment = new VideoStreamFragment();
        Bundle bundle = SlideFragment.createArguments(data, slideIndex, slideCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void resolveSource(String url, boolean reload) {
        // Reload requests after repeated errors are ignored. The next onResume then finds
        // resolvedUrl empty and loads sourceUrl again.
        if (!reload) {
            setUrlAndLoad(url);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
