package uk.gov.selrara.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.gov.selrara.android.provider.SitesProviderHelper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void appStarts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationSelraRa);
		System.out.println("saved " + SitesProviderHelper.getSavedSiteIds(RuntimeEnvironment.getApplication()));
	}
}
