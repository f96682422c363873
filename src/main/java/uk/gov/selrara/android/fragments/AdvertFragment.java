/*
 * Shows one advert area inside a fragment and hands each lifecycle step to an Advertiser: a
 * FourthScreenAdvertiser when the application's showAdverts is true, otherwise a DummyAdvertiser,
 * chosen again every time the view is created. onCreate registers a purchase broadcast receiver
 * and onDestroy unregisters it. When adverts turn on while a dummy is in place, the receiver
 * rebuilds the view to get a real advertiser; when they turn off, a real advertiser hides its ads.
 * A listener set before the view exists is kept and applied in onCreateView.
 */
package uk.gov.selrara.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.adverts.Advertiser;
import uk.gov.selrara.android.adverts.DummyAdvertiser;
import uk.gov.selrara.android.adverts.FourthScreenAdvertiser;

public final class AdvertFragment extends Fragment {

    private static final int AD_PROVIDER_COUNT = 1;
    private static long sAdCounter = 0;

    /**
     * Null until the first onCreateView, so onStart, onResume, onPause, onStop, loadNewAd and
     * isAdvertShowing all depend on the view having been created.
     */
    private Advertiser<?, ?> mAdvertiser;
    /**
     * Kept across view rebuilds so every new advertiser gets the same listener.
     */
    private Advertiser.AdvertiserListener mAdvertiserListener;

    /**
     * Reacts to advert purchase changes. If adverts should now show but a dummy is in place,
     * detach and attach rebuild the view so newAdvertiser picks the real one. If adverts are off,
     * a real advertiser just hides its ads.
     */
    private final BroadcastReceiver mAdvertRemovalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read afresh on each broadcast, so the purchase change that triggered it is already
            // reflected.
            boolean showAdverts = showAdverts();
            if (showAdverts) {
                if (mAdvertiser instanceof DummyAdvertiser) {
                    // Detach and attach in one transaction tear down and recreate the fragment's
                    // view, running onCreateView again, where newAdvertiser now returns a
                    // FourthScreenAdvertiser.
                    getFragmentManager().beginTransaction().detach(AdvertFragment.this).attach (AdvertFragment.this).commit();
                }
            } else {
                // A dummy has no ads to hide, so only a real advertiser is told to hide them.
                if (!(mAdvertiser instanceof DummyAdvertiser)) {
                    mAdvertiser.hideAds();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lasts for the fragment's
        // whole life.
        ApplicationSelraRa.get().registerInAdvertPurchaseBroadcastReceiver(mAdvertRemovalReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a rebuild, such as the detach and attach above, the previous advertiser is destroyed
        // first, so two never run for the same fragment.
        if (mAdvertiser != null) {
            mAdvertiser.destroy(this);
        }
        mAdvertiser = newAdvertiser(this, inflater, container);
        // Applies a listener that was set before the view existed.
        mAdvertiser.setAdvertiserListener(mAdvertiserListener);
        mAdvertiser.create(this);
        return mAdvertiser.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        mAdvertiser.start(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdvertiser.resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdvertiser.pause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdvertiser.stop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdvertiser.destroy(this);
        // Pairs with the registration in onCreate; without it the application would keep a
        // reference to this destroyed fragment's receiver.
        ApplicationSelraRa.get().unregisterInAdvertPurchaseBroadcastReceiver(mAdvertRemovalReceiver);
    }


    public void setAdvertiserListener(Advertiser.AdvertiserListener advertiserListener) {
        mAdvertiserListener = advertiserListener;
        // Only reattaches and loads a new ad when the view exists and the listener has actually
        // changed. Otherwise the listener is kept for onCreateView.
        if (mAdvertiser != null && mAdvertiser.getAdvertiserListener() != advertiserListener) {
            mAdvertiser.setAdvertiserListener(mAdvertiserListener);
            loadNewAd();
        }

    }

    /**
     * Needs onCreateView to have run.
     */
    public boolean isAdvertShowing() {
        return mAdvertiser.getRootView().getVisibility() == View.VISIBLE;
    }

    public void loadNewAd() {
        // Throws NullPointerException if called before onCreateView, because mAdvertiser is still
        // null then.
        mAdvertiser.loadNewAd(this);
    }

    private static boolean showAdverts() {
        ApplicationSelraRa application = ApplicationSelraRa.get();
        // Read on every call rather than cached, so each newly created view follows the current
        // purchase state.
        return application.showAdverts();
    }

    private static Advertiser<?, ?> newAdvertiser(Fragment f, LayoutInflater inflater, ViewGroup container) {
        boolean showAdverts = showAdverts();

        // The real or dummy advertiser is chosen each time the view is created.
        return showAdverts ? new FourthScreenAdvertiser(f, inflater, container) : new DummyAdvertiser(f, inflater, container);
    }
}
