/*
 * Base class for a banner ad that lives in a Fragment. It holds a root view that is shown or
 * hidden, an inner view that the ad is loaded into, and an AdState that tracks where the ad is in
 * its life. create hides the root and calls loadNewAd, which marks the state LOADING and hands off
 * to the subclass's onLoadNewAd. The subclass reports back through onAdLoadedSucceed or
 * onAdLoadedFailed. These show or hide the root, set the state and notify the optional
 * AdvertiserListener.
 */
package uk.gov.selrara.android.adverts;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;

/**
 * RT is the container whose visibility is toggled; AV is the inner view that the subclass loads
 * the ad into.
 */
public abstract class Advertiser<RT extends View, AV extends View> {

    public static final String LOG_TAG = "Advertiser";

    private final AV mAdView;
    protected final RT mRootView;

    private AdvertiserListener mAdvertiserListener;

    /**
     * Package-private so subclasses in this package can set the state directly, as DummyAdvertiser
     * does.
     */
    AdState mAdState;

    final AV getAdView() {
        return mAdView;
    }

    public final RT getRootView() {
        return mRootView;
    }

    public final AdState getAdState() {
        return mAdState;
    }

    public final AdvertiserListener getAdvertiserListener() {
        return mAdvertiserListener;
    }

    public final void setAdvertiserListener(final AdvertiserListener advertiserListener) {
        this.mAdvertiserListener = advertiserListener;
    }

    Advertiser() {
        mRootView = null;
        mAdView = null;
    }

    Advertiser(final Fragment fragment, final AV adView, final RT rootView) {
        // Only the ad view is checked; a null rootView fails with a NullPointerException at the
        // setVisibility call below.
        if (adView == null) {
            throw new IllegalStateException("No ad view provided");
        }

        this.mAdView = adView;
        this.mRootView = rootView;

        // The root starts hidden and is only made visible once a load succeeds.
        mRootView.setVisibility(View.GONE);

        mAdState = AdState.INITIALISED;
    }

    /**
     * The ad view is found by id inside rootView; if no view matches, findViewById returns null
     * and the main constructor throws IllegalStateException.
     */
    Advertiser(final Fragment fragment, final int adViewid, final RT rootView) {
        this(fragment, (AV) rootView.findViewById(adViewid), rootView);
    }

    public enum AdError {
        INVALID_CLIENT_PARAMETERS, INVALID_REQUEST, NETWORK_ERROR, OTHER;
    }

    public enum AdState {
        INITIALISED, LOADING, LOADED, ERRORED, HIDDEN, DESTROYED;
    }

    public interface AdvertiserListener {
        void onAdvertiserLoaded(Advertiser<?, ?> advertiser);

        void onAdvertiserFailed(Advertiser<?, ?> advertiser);
    }

    final void onAdLoadedSucceed() {
        Log.v(LOG_TAG, this.getClass().getSimpleName() + " - ++++++++" + "Ad loaded successfully");

        // A load that finishes after destroy is ignored, so the view of a torn-down fragment is
        // never shown and the listener is not called.
        if (mAdState == AdState.DESTROYED) {
            Log.v(LOG_TAG, this.getClass().getSimpleName() + " - " + "but Ad has been detroyed");
        } else {
            mAdState = AdState.LOADED;

            // The slide-in runs only when the animation preference is on; the 500 ms duration here
            // overrides whatever the animation resource sets.
            if (PreferencesConfig.isAnimationEnabled()) {
                final Animation animation = AnimationUtils.loadAnimation(ApplicationSelraRa.getInstance(),
                        R.anim.slide_in_up);
                animation.setDuration(500);
                animation.setFillBefore(false);
                mRootView.startAnimation(animation);
            }

            // The root is made visible whether or not it animated, and the listener is told only
            // after the view is visible.
            mRootView.setVisibility(View.VISIBLE);
            if (mAdvertiserListener != null) {
                mAdvertiserListener.onAdvertiserLoaded(this);
            }
        }
    }

    final void onAdLoadedFailed(final AdError errorCode, final Object errorReason) {
        Log.v(LOG_TAG, this.getClass().getSimpleName() + " - ++++++++" + "prolem loading Ads");

        // A failure sets ERRORED from any prior state and keeps the root GONE.
        mAdState = AdState.ERRORED;

        mRootView.setVisibility(View.GONE);
        if (mAdvertiserListener != null) {
            mAdvertiserListener.onAdvertiserFailed(this);
        }
    }

    public final void loadNewAd(final Fragment fragment) {
        // The state is set before the subclass call, so a subclass can overwrite it synchronously;
        // DummyAdvertiser replaces it with HIDDEN.
        mAdState = AdState.LOADING;
        onLoadNewAd(fragment);
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    abstract void onLoadNewAd(Fragment fragment);

    public void hideAds() {
        mAdState = AdState.HIDDEN;

        if (PreferencesConfig.isAnimationEnabled()) {
            final Animation animation = AnimationUtils.loadAnimation(ApplicationSelraRa.getInstance(),
                    R.anim.slide_out_down);
            animation.setDuration(500);
            animation.setFillBefore(false);
            mRootView.startAnimation(animation);
        }

        mRootView.setVisibility(View.GONE);
    }

    /**
     * The root is hidden again before reloading, so a previously shown ad disappears until the new
     * one arrives.
     */
    public void create(final Fragment fragment) {
        mRootView.setVisibility(View.GONE);
        loadNewAd(fragment);
    }

    /**
     * The lifecycle hooks do nothing here; subclasses override them to forward calls to their ad
     * view.
     */
    public void start(final Fragment fragment) {
    }

    public void resume(final Fragment fragment) {
    }

    public void pause(final Fragment fragment) {
    }

    public void stop(final Fragment fragment) {
    }

    public void destroy(final Fragment fragment) {
        // Only the state changes here; it stops a later onAdLoadedSucceed from showing the view.
        mAdState = AdState.DESTROYED;
    }

    /**
     * A fully transparent colour gives null; otherwise alpha is dropped, so 0xFF336699 gives
     * "#336699" and 0x80FF0000 gives "#FF0000".
     */
    static String intColorToString(final int color) {
        final boolean isTransparent = Color.alpha(color) == 0;

        if (isTransparent) {
            return null;
        }

        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);

        return String.format("#%02X%02X%02X", red, green, blue);
    }
}
