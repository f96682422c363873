/*
 * Shows DoubleClick for Publishers banners inside a fixed-height FrameLayout and reports each load
 * result to the Advertiser base class. The constructor gets the ad view and root from static
 * helpers and places the view in the root. It then builds one AdRequest carrying text and
 * background colour extras and attaches the listener. onLoadNewAd reuses that request for every
 * load, and the listener turns SDK error codes into AdError values. stop and destroy run the
 * base-class step first, then halt or release the ad view.
 */
package uk.gov.selrara.android.adverts;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpAdView;
import com.google.ads.doubleclick.DfpExtras;
import com.google.ads.mediation.admob.AdMobAdapterExtras;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.R;

/**
 * Shows DoubleClick for Publishers banner adverts.
 */
public class DFPAdvertiser extends Advertiser<FrameLayout, DfpAdView> {

    private static final String NETWORK_CODE = "YOUR_NETWORK_CODE";

    private static final String AD_UNIT_NAME = "mobile-application";

    private static final String LIVE_AD_UNIT_ID = "/" + NETWORK_CODE + "/" + AD_UNIT_NAME;

    private static final String TEST_AD_UNIT_ID = "/6253334/dfp_example_ad";

    /**
     * createAdView passes this ID to every DfpAdView; it currently resolves to the live unit path
     * built above.
     */
    private static final String AD_UNIT_ID = LIVE_AD_UNIT_ID;

    /**
     * onReceiveAd and onFailedToReceiveAd forward to the base-class callbacks; the screen and
     * leave-application events do nothing.
     */
    private final AdListener mAdListener = new AdListener() {

        @Override
        public void onReceiveAd(Ad adView) {
            onAdLoadedSucceed();
        }

        @Override
        public void onPresentScreen(Ad adView) {

        }

        @Override
        public void onLeaveApplication(Ad adView) {

        }

        @Override
        public void onFailedToReceiveAd(Ad adView, AdRequest.ErrorCode errorCode) {
            // The OTHER default covers any code the switch does not list, so a non-null value is
            // always passed on.
            AdError error = AdError.OTHER;
            switch (errorCode) {
                case INTERNAL_ERROR:
                case NO_FILL:
                    error = AdError.OTHER;
                    break;
                case INVALID_REQUEST:
                    error = AdError.INVALID_REQUEST;
                    break;
                case NETWORK_ERROR:
                    error = AdError.NETWORK_ERROR;
                    break;
            }
            // The raw SDK code goes along with the mapped value, e.g. NETWORK_ERROR arrives as
            // AdError.NETWORK_ERROR plus NETWORK_ERROR.
            onAdLoadedFailed(error, errorCode);
        }

        @Override
        public void onDismissScreen(Ad adView) {

        }
    };

    /**
     * Built once in the constructor and sent on every onLoadNewAd call, so the colour extras apply
     * to all loads.
     */
    private final AdRequest mAdRequest;

    public DFPAdvertiser(Fragment fragment) {
        // The helpers are static because they run before super returns, when instance fields such
        // as mAdListener are not yet assigned.
        super(fragment, createAdView(fragment), createRootView(fragment));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL);
        // The ad view fills the root, so the root's R.dimen.ad_height bounds the banner's height.
        getRootView().addView(getAdView(), params);

        final Resources res = ApplicationSelraRa.get().getResources();

        mAdRequest =  new AdRequest();
        AdMobAdapterExtras extras = new DfpExtras();
        // If intColorToString returns null, no extra is added for that colour.
        String color = Advertiser.intColorToString(res.getColor(R.color.ad_text_color));
        if (color != null) {
            extras.addExtra("color_text", color);
        }
        color = Advertiser.intColorToString(res.getColor(R.color.ad_background_color));
        if (color != null) {
            extras.addExtra("color_bg", color);
        }

        mAdRequest.setNetworkExtras(extras);

        // Without this listener the base class never learns whether a load succeeded or failed.
        getAdView().setAdListener(mAdListener);
    }

    private static DfpAdView createAdView(Fragment fragment) {
        DfpAdView adView = new DfpAdView(fragment.getActivity(), AdSize.BANNER, AD_UNIT_ID);
        adView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL);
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
        getAdView().loadAd(mAdRequest);
    }

    @Override
    public void stop(Fragment fragment) {
        // Base-class stop runs before the ad view stops loading.
        super.stop(fragment);
        getAdView().stopLoading();
    }

    @Override
    public void destroy(Fragment fragment) {
        super.destroy(fragment);
        // The SDK view is released only after the base-class cleanup has run.
        getAdView().destroy();
    }
}
