/*
 * Applies to every test that extends MapTestBase through its @Config. Background threads really
 * wait, while sleeps on the main thread keep to Robolectric's simulated time.
 */
package uk.gov.selrara.android.map;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host part: Robolectric's SystemClock.sleep only moves its clock on, so the map's tile loader
 * thread would spin. Off the main thread this sleeps for real; on it, it moves the clock as before.
 */
@Implements(SystemClock.class)
public class ShadowSleepingClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// On the main thread the looper's clock is moved on instead, which keeps main-thread
			// timing under the test's control.
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the interrupted thread can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
