/*
 * Shows InMobi banners inside a fixed-height FrameLayout and reports each load result to the
 * Advertiser base class. createAdView sets the app ID and turns off animation and automatic
 * refresh. It also applies the text and background colours from resources, so a request goes out
 * only when the base class calls onLoadNewAd. The constructor adds the view to the root, creates
 * one live IMAdRequest and registers both the listener and the request on the view. The listener
 * turns InMobi error codes into AdError values before passing them on.
 */
package uk.gov.selrara.android.adverts;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.R;

/**
 * A class that handles adverts being displayed.
 */
public final class InMobiAdvertiser extends Advertiser<FrameLayout, IMAdView> {

    private static final String TEST_APP_ID = "YOUR_INMOBI_APP_ID";

    private static final String LIVE_APP_ID = "YOUR_INMOBI_APP_ID";

    /**
     * Every IMAdView built in createAdView gets this value as its app ID.
     */
    private static final String APP_ID = LIVE_APP_ID;

    /**
     * onAdRequestCompleted and onAdRequestFailed forward to the base-class callbacks; the screen
     * and leave-application events do nothing.
     */
    private final IMAdListener mAdListener = new IMAdListener() {

        @Override
        public void onAdRequestCompleted(IMAdView adView) {
            onAdLoadedSucceed();
        }

        @Override
        public void onShowAdScreen(IMAdView adView) {

        }

        @Override
        public void onLeaveApplication(IMAdView adView) {

        }

        @Override
        public void onDismissAdScreen(IMAdView adView) {

        }

        @Override
        public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
            // OTHER is the default for codes the switch does not list, so a non-null value always
            // reaches onAdLoadedFailed.
            AdError error = AdError.OTHER;
            switch (errorCode) {
                // In-progress states, rendering timeout, internal errors and no fill all collapse
                // into OTHER.
                case AD_DOWNLOAD_IN_PROGRESS:
                case AD_CLICK_IN_PROGRESS:
                case AD_RENDERING_TIMEOUT:
                case INTERNAL_ERROR:
                case NO_FILL:
                    error = AdError.OTHER;
                    break;
                case INVALID_REQUEST:
                    error = AdError.INVALID_REQUEST;
                    break;
                // A fetch timeout counts as a network failure, e.g. AD_FETCH_TIMEOUT becomes
                // AdError.NETWORK_ERROR.
                case AD_FETCH_TIMEOUT:
                case NETWORK_ERROR:
                    error = AdError.NETWORK_ERROR;
                    break;
                // This is the only code mapped to INVALID_CLIENT_PARAMETERS.
                case INVALID_APP_ID:
                    error = AdError.INVALID_CLIENT_PARAMETERS;
                    break;
            }
            // The raw InMobi code goes along with the mapped value.
            onAdLoadedFailed(error, errorCode);
        }
    };

    private final IMAdRequest mAdRequest;

    public InMobiAdvertiser(Fragment fragment) {
        // The helpers are static because they run before super returns, before mAdListener is
        // assigned.
        super(fragment, createAdView(fragment), createRootView(fragment));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL);
        // The ad view fills the root, so the root's R.dimen.ad_height bounds the banner.
        getRootView().addView(getAdView(), params);

        mAdRequest =  new IMAdRequest();
        // This single request is reused for every load, so all requests from this advertiser go
        // out as live requests.
        mAdRequest.setTestMode(false);

        getAdView().setIMAdListener(mAdListener);
        // The same request is stored on the view and also passed to each loadNewAd call.
        getAdView().setIMAdRequest(mAdRequest);
    }

    private static IMAdView createAdView(Fragment fragment) {
        // 15 is the InMobi ad unit size code
        IMAdView adView = new IMAdView(fragment.getActivity(), 15, APP_ID);
        adView.setAnimationType(IMAdView.AnimationType.ANIMATION_OFF);
        adView.setRefreshInterval(-1); //We'll define how and when the Ad requests are made
        adView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL);

        final Resources res = ApplicationSelraRa.get().getResources();

        // If intColorToString returns null, that setter is skipped and the view keeps its own
        // colour.
        String color = Advertiser.intColorToString(res.getColor(R.color.ad_text_color));
        if (color != null) {
            adView.setAdTextColor(color);
        }
        color = Advertiser.intColorToString(res.getColor(R.color.ad_background_color));
        if (color != null) {
            adView.setAdBackgroundColor(color);
        }
        return adView;
    }

    private static FrameLayout createRootView(Fragment fragment) {
        // The height comes from resources in pixels; the width matches the parent.
        final int adHeight = ApplicationSelraRa.get().getResources().getDimensionPixelSize(R.dimen.ad_height);

        FrameLayout root = new FrameLayout(fragment.getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight);
        root.setLayoutParams(params);
        return root;
    }

    @Override
    void onLoadNewAd(Fragment fragment) {
        // Each load sends the shared mAdRequest.
        getAdView().loadNewAd(mAdRequest);
    }

    @Override
    public void stop(Fragment fragment) {
        // Base-class stop runs before the ad view stops loading.
        super.stop(fragment);
        getAdView().stopLoading();
    }

}
