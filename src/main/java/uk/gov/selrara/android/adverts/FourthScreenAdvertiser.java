/*
 * Shows a fourth-screen banner through an AdMarvelView inflated from a layout and passed to the
 * Advertiser base. The constructor turns off the view's own animation and installs a listener. The
 * listener's receive and failure callbacks feed onAdLoadedSucceed and onAdLoadedFailed, mapping
 * SDK error reasons onto AdError. onLoadNewAd requests an ad with fixed partner and site ids and
 * the targeting map. The start, resume, pause and stop hooks look the view up in the fragment's
 * activity and forward each lifecycle call to it.
 */
package uk.gov.selrara.android.adverts;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelView.AdMarvelViewListener;

import java.util.HashMap;
import java.util.Map;

import uk.gov.selrara.android.R;

public final class FourthScreenAdvertiser extends Advertiser<View, AdMarvelView> {

    private static final String TEST_SITE_ID = "<ADMARVEL_TEST_SITE_ID>";
    private static final String TEST_PARTNER_ID = "<ADMARVEL_TEST_PARTNER_ID>";

    private static final String LIVE_SITE_ID = "<ADMARVEL_SITE_ID>";
    private static final String LIVE_PARTNER_ID = "<ADMARVEL_PARTNER_ID>";

    /**
     * These two constants pick the live id pair, and they are the only ids sent with a request.
     */
    private static final String SITE_ID = LIVE_SITE_ID;

    private static final String PARTNER_ID = LIVE_PARTNER_ID;

    /**
     * Only the receive and failure callbacks change state; the base class then handles visibility
     * and notifies its listener.
     */
    private final AdMarvelViewListener mAdListener = new AdMarvelViewListener() {
        @Override
        public void onReceiveAd(final AdMarvelView currentAdMarvelView) {
            onAdLoadedSucceed();
        }

        @Override
        public void onFailedToReceiveAd(final AdMarvelView currentAdMarvelView, final int adErrorCode,
                final ErrorReason errorReason) {
            // This default covers any reason that is not listed below.
            AdError error = AdError.OTHER;

            switch (errorReason) {
                // Problems with the request itself map to INVALID_REQUEST.
                case BOT_USER_AGENT_FOUND:
                case NO_USER_AGENT_FOUND:
                case AD_REQUEST_IN_PROCESS_EXCEPTION:
                case AD_REQUEST_MISSING_XML_ELEMENTS:
                case AD_REQUEST_SDK_TYPE_UNSUPPORTED:
                    error = AdError.INVALID_REQUEST;
                    break;

                // Missing or mismatched site and partner ids map to INVALID_CLIENT_PARAMETERS.
                case SITE_ID_OR_PARTNER_ID_NOT_PRESENT:
                case SITE_ID_AND_PARTNER_ID_DO_NOT_MATCH:
                case SITE_ID_NOT_PRESENT:
                case PARTNER_ID_NOT_PRESENT:
                    error = AdError.INVALID_CLIENT_PARAMETERS;
                    break;

                // Connectivity failures map to NETWORK_ERROR.
                case NETWORK_CONNECTIVITY_DISRUPTED:
                case NO_NETWORK_CONNECTIVITY:
                    error = AdError.NETWORK_ERROR;
                    break;

                // default shares the OTHER group, so any reason not named above, for example a
                // newer SDK constant, also ends up as OTHER.
                default:
                case NO_AD_FOUND:
                case NO_BANNER_FOUND:
                case AD_REQUEST_XML_PARSING_EXCEPTION:
                case AD_UNIT_NOT_ABLE_TO_RENDER:
                    error = AdError.OTHER;
                    break;

            }

            // The SDK reason is passed on as the Object argument; the int adErrorCode goes no
            // further.
            onAdLoadedFailed(error, errorReason);
        }

        // The remaining callbacks do nothing, so requests, expands, closes and clicks leave the
        // state as it is.
        @Override
        public void onRequestAd(final AdMarvelView currentAdMarvelView) {
        }

        @Override
        public void onExpand() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onClickAd(final AdMarvelView currentAdMarvelView, final String adRedirectURL) {
        }
    };

    private final Map<SDKAdNetwork, String> mPublisherIds = new HashMap<SDKAdNetwork, String>();

    /**
     * The map is sent with every request; entries put here would go with each ad request.
     */
    private final Map<String, Object> mTargetParamters = new HashMap<String, Object>();

    public FourthScreenAdvertiser(final Fragment fragment, final LayoutInflater layoutInflater, final ViewGroup container) {
        super(fragment, R.id.fragment_advert_banner_4th_screen, layoutInflater.inflate(R.layout.fragment_ad_4th_screen,
                container, false));

        // The SDK's own animation is turned off; the base class runs its own slide animation when
        // the preference allows.
        getAdView().setDisableAnimation(true);

        // Set the listener for the ad
        getAdView().setListener(mAdListener);
    }

    @Override
    void onLoadNewAd(final Fragment fragment) {
        // The fragment must be attached, because the request takes the activity from getActivity.
        getAdView().requestNewAd(mTargetParamters, PARTNER_ID, SITE_ID, fragment.getActivity());
    }


    @Override
    public void start(final Fragment fragment) {
        super.start(fragment);

        // The view is found by id in the activity rather than through getAdView, so the root must
        // already be in that activity's view hierarchy.
        final AdMarvelView currentAdMarvelView = (AdMarvelView) fragment.getActivity().findViewById(
                R.id.fragment_advert_banner_4th_screen);
        currentAdMarvelView.start(fragment.getActivity());
    }

    @Override
    public void resume(final Fragment fragment) {
        super.resume(fragment);

        final AdMarvelView currentAdMarvelView = (AdMarvelView) fragment.getActivity().findViewById(
                R.id.fragment_advert_banner_4th_screen);
        currentAdMarvelView.resume(fragment.getActivity());
    }

    @Override
    public void pause(final Fragment fragment) {
        super.pause(fragment);

        final AdMarvelView currentAdMarvelView = (AdMarvelView) fragment.getActivity().findViewById(
                R.id.fragment_advert_banner_4th_screen);
        currentAdMarvelView.pause(fragment.getActivity());
    }

    @Override
    public void stop(final Fragment fragment) {
        super.stop(fragment);

        final AdMarvelView currentAdMarvelView = (AdMarvelView) fragment.getActivity().findViewById(
                R.id.fragment_advert_banner_4th_screen);
        currentAdMarvelView.stop(fragment.getActivity());
    }

    @Override
    public void destroy(final Fragment fragment) {
        // Only the base state changes; no call reaches the ad view on destroy.
        super.destroy(fragment);
    }
}
