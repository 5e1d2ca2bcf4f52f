/*
 * Remote video slide that plays a stream URL through an ExoPlayer media source it builds itself,
 * adding a local WebVTT subtitle file and a separate audio URL when the slide data has them.
 * loadVideo binds the shared parent player and hands it that source. onPlayerError drops the
 * stream's cache entry before the base error handling runs. resolveSource loads the given URL
 * directly and ignores reload requests.
 */
package dashboard;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.common.collect.ImmutableList;
import com.melrizo.player.util.Logger;
import com.melrizo.player.util.youtube.YoutubeManager;
import com.melrizo.player.view.slide.data.YoutubeStreamSlideData;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class YoutubeStreamFragment extends RemoteVideoFragment<YoutubeStreamSlideData> {

    private boolean errorReported;

    public static YoutubeStreamFragment newInstance(YoutubeStreamSlideData data, int slideIndex, int slideCount) {
        YoutubeStreamFragment fragment = new YoutubeStreamFragment();
        Bundle bundle = SlideFragment.createArguments(data, slideIndex, slideCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void resolveSource(String url, boolean reload) {
        if (!reload) {
            setUrlAndLoad(url);
        }
    }

    /**
     * Unlike the base loadVideo, this does not call play with a start position; the built source
     * goes to setMediaSource. Any failure while building it is only logged, which leaves the view
     * without a new source.
     */
    @Override
    protected void loadVideo(String url) {
        if (videoView == null) return;
        com.google.android.exoplayer2.ExoPlayer player = getParentPlayer();
        if (player == null) return;
        videoView.setPlayer(player);
        if (isMuted()) videoView.setVolume(0);

        try {
            // Subtitles are switched on in the view only when the subtitle file exists as a
            // regular file, which is the same check buildMediaSource applies.
            if (slideData != null && slideData.subtitleFile != null && slideData.subtitleFile.isFile()) {
                videoView.enableSubtitles();
            }
            videoView.setMediaSource(buildMediaSource(url));
        } catch (Throwable t) {
            Logger.log("Youtube stream source failed " + t);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // errorReported is never cleared here, so only the first error in this fragment instance
        // removes videoId from the stream cache. Every error still reaches the base handler.
        if (slideData != null && !errorReported) {
            errorReported = true;
            YoutubeManager manager = YoutubeManager.getInstance();
            if (manager != null) {
                manager.getStreamCache().invalidate(slideData.videoId);
            }
        }
        super.onPlayerError(error);
    }

    private com.google.android.exoplayer2.source.MediaSource buildMediaSource(String url) {
        // Every source built below uses this HTTP factory, which sends a fixed browser user agent
        // and follows redirects that switch between http and https.
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true);
        ProgressiveMediaSource.Factory mediaFactory = new ProgressiveMediaSource.Factory(factory);

        // HLS slides return here with optional subtitles only, because the separate audio URL is
        // merged only for progressive sources below.
        if (slideData != null && slideData.hls) {
            MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(Uri.parse(url));
            if (slideData.subtitleFile != null && slideData.subtitleFile.isFile()) {
                mediaItem.setSubtitleConfigurations(ImmutableList.of(new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(slideData.subtitleFile))
                        .setMimeType("text/vtt").setLanguage(slideData.subtitleLanguage).setSelectionFlags(1).build()));
            }
            return new HlsMediaSource.Factory(factory).createMediaSource(mediaItem.build());
        }

        MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(Uri.parse(url));
        if (slideData != null && slideData.subtitleFile != null && slideData.subtitleFile.isFile()) {
            mediaItem.setSubtitleConfigurations(ImmutableList.of(new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(slideData.subtitleFile)).setMimeType("text/vtt")
                    .setLanguage(slideData.subtitleLanguage).setSelectionFlags(1).build()));
        }
        com.google.android.exoplayer2.source.MediaSource videoSource = mediaFactory.createMediaSource(mediaItem.build());

        // A second URL is played merged with the main video
        if (slideData != null && slideData.audioUrl != null && !slideData.audioUrl.isEmpty()) {
            com.google.android.exoplayer2.source.MediaSource audioSource = mediaFactory
                    .createMediaSource(MediaItem.fromUri(slideData.audioUrl));
            // MergingMediaSource exposes the tracks of both progressive sources as one item.
            return new MergingMediaSource(videoSource, audioSource);
        }
        return videoSource;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Reads the slide data again from the arguments under DATA_KEY and casts it to
        // YoutubeStreamSlideData.
        slideData = (YoutubeStreamSlideData) requireArguments().getSerializable(DATA_KEY);
    }
}
