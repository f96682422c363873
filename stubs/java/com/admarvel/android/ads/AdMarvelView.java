// Stand-in for com.admarvel.android.ads.AdMarvelView (AdMarvel ad SDK, not on Maven Central).
// No ad service is reached: a request is answered on the main thread with a plain placeholder
// banner, or with a failure when the ids are missing or there is no network.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends LinearLayout {

	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView adMarvelView);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onRequestAd(AdMarvelView adMarvelView);

		void onExpand();

		void onClose();

		void onClickAd(AdMarvelView adMarvelView, String url);
	}

	private AdMarvelViewListener listener;
	private boolean disableAnimation;
	private boolean paused;
	/** The answer to the last request, until it is delivered. */
	private Runnable pending;

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisableAnimation(boolean disable) {
		disableAnimation = disable;
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
		if (listener != null) {
			listener.onRequestAd(this);
		}
		final AdMarvelUtils.ErrorReason failure = partnerId == null || partnerId.length() == 0 || siteId == null
				|| siteId.length() == 0 ? AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT
				: isOnline(activity) ? null : AdMarvelUtils.ErrorReason.NO_NETWORK_CONNECTIVITY;
		removeCallbacks(pending);
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				if (failure == null) {
					showPlaceholder();
				}
				if (listener == null) {
					return;
				}
				if (failure == null) {
					listener.onReceiveAd(AdMarvelView.this);
				} else {
					listener.onFailedToReceiveAd(AdMarvelView.this, failure.ordinal(), failure);
				}
			}
		};
		if (!paused) {
			post(pending);
		}
	}

	public void start(Activity activity) {
		resume(activity);
	}

	/** Delivers an answer held back while paused. */
	public void resume(Activity activity) {
		paused = false;
		if (pending != null) {
			post(pending);
		}
	}

	/** Holds back answers until {@link #resume(Activity)}. */
	public void pause(Activity activity) {
		paused = true;
		removeCallbacks(pending);
	}

	public void stop(Activity activity) {
		pause(activity);
	}

	private static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private void showPlaceholder() {
		removeAllViews();
		TextView banner = new TextView(getContext());
		banner.setText("Advertisement");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.DKGRAY);
		banner.setBackgroundColor(Color.LTGRAY);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (!disableAnimation) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(300);
			banner.startAnimation(fadeIn);
		}
	}
}
