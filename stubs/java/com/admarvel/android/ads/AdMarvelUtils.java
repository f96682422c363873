// Stand-in for com.admarvel.android.ads.AdMarvelUtils (AdMarvel ad SDK, not on Maven Central):
// only the two enums the app names.
package com.admarvel.android.ads;

public final class AdMarvelUtils {

	private AdMarvelUtils() {
	}

	/** Why a request got no ad. */
	public enum ErrorReason {
		BOT_USER_AGENT_FOUND, NO_USER_AGENT_FOUND, AD_REQUEST_IN_PROCESS_EXCEPTION, AD_REQUEST_MISSING_XML_ELEMENTS,
		AD_REQUEST_SDK_TYPE_UNSUPPORTED, SITE_ID_OR_PARTNER_ID_NOT_PRESENT, SITE_ID_AND_PARTNER_ID_DO_NOT_MATCH,
		SITE_ID_NOT_PRESENT, PARTNER_ID_NOT_PRESENT, NETWORK_CONNECTIVITY_DISRUPTED, NO_NETWORK_CONNECTIVITY,
		NO_AD_FOUND, NO_BANNER_FOUND, AD_REQUEST_XML_PARSING_EXCEPTION, AD_UNIT_NOT_ABLE_TO_RENDER
	}

	/** Ad networks a publisher id can be given for. */
	public enum SDKAdNetwork {
		ADMARVEL
	}
}
