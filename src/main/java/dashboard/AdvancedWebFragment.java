/*
 * Slide that shows web content in an AdvancedWebView built in code instead of taken from the
 * inflated layout. newInstance packs the slide data, index and count into the arguments, and
 * configureWebView layers this slide's web settings over the base ones.
 */
package dashboard;

import android.os.Bundle;
import android.view.View;

import com.melrizo.player.R;
import com.melrizo.player.view.base.AdvancedWebView;
import com.melrizo.player.view.slide.data.AdvancedWebSlideData;

public class AdvancedWebFragment extends DashboardSlide<AdvancedWebSlideData, AdvancedWebView> {

    public static AdvancedWebFragment newInstance(AdvancedWebSlideData data, int slideIndex, int slideCount) {
        AdvancedWebFragment fragment = new AdvancedWebFragment();
        Bundle bundle = SlideFragment.createArguments(data, slideIndex, slideCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.slide_advanced_web;
    }

    @Override
    protected AdvancedWebView createWebView(View view) {
        // The view argument is not used. A new AdvancedWebView is built from getContext() each time.
        return new AdvancedWebView(getContext());
    }

    /**
     * The base configuration runs first, so these four calls override anything the base set for
     * geolocation, mixed content and cookies.
     */
    @Override
    protected void configureWebView(AdvancedWebView webView) {
        super.configureWebView(webView);
        webView.setGeolocationEnabled(false);
        webView.setMixedContentAllowed(true);
        webView.setCookiesEnabled(true);
        webView.setThirdPartyCookiesEnabled(true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
