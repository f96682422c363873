/*
 * Resolves one location per call by racing fresh provider updates against a timer on the main
 * looper. One Request is both the listener on each enabled provider and the posted timeout. The
 * first update or the timer calls finish, which unregisters both and reports once. With no usable
 * provider the timer is posted with no delay, so the fallback or error still arrives
 * asynchronously.
 */
package uk.gov.selrara.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a location quickly: the best last known fix of the enabled providers, replaced by a fresh
 * fix if one arrives within the given time. Results come on the main thread.
 */
public class NicerLocationManager {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static interface NicerLocationListener {
		void locationLoaded(Location location);

		void error();

		/** Called last, after locationLoaded or error. */
		void onFinished();
	}

	public NicerLocationManager(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private List<String> getEnabledProviders() {
		List<String> enabled = new ArrayList<String>();
		for (String provider : PROVIDERS) {
			try {
				if (mLocationManager.isProviderEnabled(provider)) {
					enabled.add(provider);
				}
			} catch (IllegalArgumentException e) {
				// provider not present on this device
			}
		}
		return enabled;
	}

	public boolean isAnyLocationServicesAvailble() {
		return mLocationManager != null && !getEnabledProviders().isEmpty();
	}

	/**
	 * The better of two fixes: the newer one, unless both are within timeWindowMs of each other,
	 * then the more accurate one.
	 */
	private static Location better(Location a, Location b, long timeWindowMs) {
		if (a == null) return b;
		if (b == null) return a;
		if (Math.abs(a.getTime() - b.getTime()) <= timeWindowMs) {
			// Lower accuracy values mean a tighter fix. With a 60000 ms window, fixes 30 s apart
			// with accuracies 50 m and 10 m give the 10 m fix. Fixes 2 min apart give the newer
			// one whatever its accuracy. Equal accuracy keeps a.
			return b.getAccuracy() < a.getAccuracy() ? b : a;
		}
		return b.getTime() > a.getTime() ? b : a;
	}

	/**
	 * Asks the enabled providers for a fix and waits up to timeWindowMs for one. If none comes,
	 * the best last known fix is used; with neither, or without permission, error() is called.
	 */
	public void getBestGuessLocation(long timeWindowMs, NicerLocationListener listener) {
		List<String> providers = getEnabledProviders();
		Location lastKnown = null;
		try {
			for (String provider : providers) {
				lastKnown = better(lastKnown, mLocationManager.getLastKnownLocation(provider), timeWindowMs);
			}
		} catch (SecurityException e) {
			QLog.w("No location permission");
			// Clearing the list skips the update requests, and the timer fires at once with
			// whatever fix was found before the exception.
			providers.clear();
		}
		final Request request = new Request(lastKnown, listener);
		try {
			for (String provider : providers) {
				// A minTime and minDistance of 0 ask for updates as fast as possible. The first
				// update ends the request anyway.
				mLocationManager.requestLocationUpdates(provider, 0, 0, request, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			QLog.w("No location permission");
		}
		mHandler.postDelayed(request, providers.isEmpty() ? 0 : timeWindowMs);
	}

	/**
	 * One lookup: the first fresh fix wins; when run as the timeout it falls back to the last
	 * known fix. Whichever comes first ends the lookup.
	 */
	private class Request implements LocationListener, Runnable {
		private final Location mLastKnown;
		private final NicerLocationListener mListener;
		/**
		 * Only touched on the main looper, where both the timer and the listener callbacks run, so
		 * a plain boolean is enough.
		 */
		private boolean mDone = false;

		Request(Location lastKnown, NicerLocationListener listener) {
			mLastKnown = lastKnown;
			mListener = listener;
		}

		private void finish(Location location) {
			if (mDone) return;
			mDone = true;
			// The timer and the updates are removed before the callback, so a late fix or timeout
			// cannot reach the listener. mDone stops anything already queued.
			mHandler.removeCallbacks(this);
			mLocationManager.removeUpdates(this);
			if (location != null) {
				mListener.locationLoaded(location);
			} else {
				mListener.error();
			}
			mListener.onFinished();
		}

		@Override
		public void run() {
			finish(mLastKnown);
		}

		@Override
		public void onLocationChanged(Location location) {
			finish(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
