/*
 * Builds the Intents that start WeatherService, and starts them for callers. Every request carries
 * its ServiceType. Site requests may add one site id or the widget-view flag, and region requests
 * carry the Region itself. The alarm path only builds its Intent through
 * getWebServiceUpdateIntent, and the caller wraps it in a PendingIntent.
 */
package uk.gov.selrara.android.services;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import uk.gov.selrara.android.Region;

/**
 * Builds and starts the WeatherService requests. The type goes under EXTRA_SERVICE_TYPE as a
 * Parcelable, a single site id under EXTRA_ID as a long.
 */
public class WeatherServiceHelper {

	public static final String EXTRA_SERVICE_TYPE = "extra_service_type";

	public static final String EXTRA_ID = "extra_id";

	public static final String EXTRA_SERVICE_IS_NORMAL_WIDGET_VIEW = "extra_service_is_normal_widget_view";

	/**
	 * Parcelable so it travels inside the alarm PendingIntent and is read back with
	 * getParcelableExtra.
	 */
	public enum ServiceType implements Parcelable {
		SITE, WARNING, REGION;

		public static final Parcelable.Creator<ServiceType> CREATOR = new Parcelable.Creator<ServiceType>() {
			public ServiceType createFromParcel(Parcel in) {
				return ServiceType.values()[in.readInt()];
			}

			public ServiceType[] newArray(int size) {
				return new ServiceType[size];
			}
		};

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			// The ordinal is the parcel format, and createFromParcel indexes values() with it.
			// Reordering or inserting constants therefore changes what an already parcelled value
			// decodes to.
			dest.writeInt(ordinal());
		}
	}

	private static Intent createIntent(Context context, ServiceType type) {
		Intent intent = new Intent(context, WeatherService.class);
		// The cast picks putExtra(String, Parcelable); an enum is also Serializable.
		intent.putExtra(EXTRA_SERVICE_TYPE, (Parcelable) type);
		return intent;
	}

	/**
	 * The alarm's request: all saved sites, widgets kept in their normal view. The same Intent is
	 * built on every call, so the cancel PendingIntent matches the one that was set.
	 */
	public static Intent getWebServiceUpdateIntent(Context context) {
		Intent intent = createIntent(context, ServiceType.SITE);
		intent.putExtra(EXTRA_SERVICE_IS_NORMAL_WIDGET_VIEW, true);
		return intent;
	}

	/**
	 * Same as the two-argument form with normalWidgetView true, which matches the extras the
	 * alarm's Intent carries.
	 */
	public static void updateAllSavedSites(Context context) {
		updateAllSavedSites(context, true);
	}

	public static void updateAllSavedSites(Context context, boolean normalWidgetView) {
		Intent intent = createIntent(context, ServiceType.SITE);
		intent.putExtra(EXTRA_SERVICE_IS_NORMAL_WIDGET_VIEW, normalWidgetView);
		context.startService(intent);
	}

	/**
	 * The id is unboxed, so a null siteId throws NullPointerException before the service starts.
	 * The id is stored as a primitive long.
	 */
	public static void updateSite(Context context, Long siteId) {
		Intent intent = createIntent(context, ServiceType.SITE);
		intent.putExtra(EXTRA_ID, siteId.longValue());
		context.startService(intent);
	}

	public static void updateWeatherWarnings(Context context) {
		context.startService(createIntent(context, ServiceType.WARNING));
	}

	public static void updateRegion(Context context, Region region) {
		Intent intent = createIntent(context, ServiceType.REGION);
		intent.putExtra(EXTRA_ID, (Parcelable) region);
		context.startService(intent);
	}
}
