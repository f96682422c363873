/*
 * Calls ShareSupport.showShareDialog directly on warning and map activities and checks what each
 * dialog row starts. installApp registers a component that accepts image sends so a direct share
 * can resolve, pick asserts the four-row dialog and clicks one row, and image decodes the
 * screenshot file named by the share's stream Uri. The tests cover a direct app share with the
 * logo band, a missing app that gets an error dialog with nothing started, and the generic chooser
 * without the band.
 */
package uk.gov.selrara.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.gov.selrara.android.Consts;
import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.WeatherWarningActivity;
import uk.gov.selrara.android.utils.ShareSupport;

/**
 * The share dialog as the map and warning screens open it (with their arguments; the screens
 * themselves are other areas', so their layouts are not set up here).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Row positions in the four-row share dialog; index 2 is not used in these tests.
	 */
	private static final int TWITTER = 0, FACEBOOK = 1, OTHER = 3;

	/**
	 * The declared Exception covers addDataType, which throws on a malformed MIME type.
	 */
	private static void installApp(String pkg, String activity) throws Exception {
		ComponentName name = new ComponentName(pkg, activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	private static void pick(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Every share dialog must have exactly four rows, or the index constants would pick the
		// wrong entry.
		assertEquals(4, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(item);
		// Idling runs the work posted by the click, so the started intent or the error dialog
		// exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap image(Intent share) {
		return BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void warningsGoToFacebookAsAMarkedScreenshotWithTheirText() throws Exception {
		installApp("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
		// visible() attaches the window, so the decor view has a laid-out height for the
		// screenshot and for the expected size.
		WeatherWarningActivity warnings = Robolectric.buildActivity(WeatherWarningActivity.class).visible().get();
		ShareSupport.showShareDialog(warnings, null, false, true, false, false, true, null, "");
		pick(FACEBOOK);

		Intent share = shadowOf(warnings).getNextStartedActivity();
		assertEquals("com.facebook.composer.shareintent.ImplicitShareIntentHandler", share.getComponent().getClassName());
		assertEquals("Warnings Issued via @SelraRa app http://www.selrara.gov.uk/public/weather/warnings", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Consts.SHARE_WARNING_EMAIL_SUBJECT, share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The screenshot with the 50dp logo band on top.
		int band = Math.round(50 * warnings.getResources().getDisplayMetrics().density);
		// At density 1.0 the band is 50 px, so the image must be the decor height plus 50.
		assertEquals(warnings.getWindow().getDecorView().getHeight() + band, image(share).getHeight());
	}

	@Test
	public void aMissingAppGetsItsErrorDialog() {
		// No app is registered for this share, so the screen is not made visible: no screenshot is
		// expected.
		WeatherMapActivity map = Robolectric.buildActivity(WeatherMapActivity.class).get();
		ShareSupport.showShareDialog(map, null, false, true, false, false, false, null, "");
		pick(TWITTER);

		// With the app missing, nothing is started and an error dialog is shown instead.
		assertNull(shadowOf(map).getNextStartedActivity());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please install the Twitter app to share on Twitter.",
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void otherOffersTheChooserWithTheMapScreenshotAndText() {
		// Made visible so the content view has a height to compare with the image.
		Activity map = Robolectric.buildActivity(WeatherMapActivity.class).visible().get();
		ShareSupport.showShareDialog(map, null, false, true, false, false, false, null, "");
		pick(OTHER);

		Intent chooser = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// No component is set, so the chooser lets the user pick any matching app.
		assertNull(share.getComponent());
		assertEquals(Consts.SHARE_TEXT_MAP + " " + Consts.SHARE_TEXT_VIA + " http://www.selrara.gov.uk/public/weather/forecast/?tab=map", share.getStringExtra(Intent.EXTRA_TEXT));
		// The screen as it is, without the logo band.
		assertEquals(map.findViewById(android.R.id.content).getHeight(), image(share).getHeight());
	}
}
