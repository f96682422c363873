/*
 * An advertiser that inflates a simple layout and never requests an ad. Loading and hiding both
 * just set the state to HIDDEN, so the root stays GONE as the base constructor left it, and the
 * listener is never called.
 */
package uk.gov.selrara.android.adverts;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.gov.selrara.android.R;

/**
 *
 * This is a light weight advertiser, that just sets the mAdState as relevant
 *
 */
public final class DummyAdvertiser extends Advertiser<View, View> {

    public DummyAdvertiser(final Fragment fragment, final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
        super(fragment, R.id.dummy_ad_view_root, layoutInflater.inflate(R.layout.dummy_ad_view, viewGroup, false));
    }

    @Override
    void onLoadNewAd(final Fragment fragment) {
        // loadNewAd has just set LOADING; this replaces it at once, so callers see HIDDEN right
        // after create.
        mAdState = AdState.HIDDEN;
    }

    @Override
    public void hideAds() {
        mAdState = AdState.HIDDEN;
    }
}
