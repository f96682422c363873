/*
 * Runs the app as a device would and records what it shows. It starts the server and sets the GPS
 * location from a system property. settle then runs the services started as the application comes
 * up, the launcher activity named by the manifest is launched, and settle runs again. The screen
 * is drawn to target/start.png, and the visible texts of the window and of each dialog are
 * printed. settle and startService share the static SERVICES map, and DashboardTest reuses settle
 * and setLocation.
 */
package uk.gov.selrara.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): starts the replacement server, launches the launcher activity the
 * manifest names, lets it load from the server while running the services it starts, saves the
 * screen to target/start.png and prints the texts shown. Its name keeps it out of the test run.
 * -Dstart.location=LAT,LON is the fix the host's location service reports ("none": no fix);
 * -Dstart.log=1 prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	/**
	 * One controller per service class name, kept across settle calls. It is static and so
	 * outlives a test, which is why startService checks the controller's application.
	 */
	private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

	@Test
	public void start() throws Exception {
		if (System.getProperty("start.log") != null) {
			ShadowLog.stream = System.out;
		}
		Host.startServer();
		Application app = RuntimeEnvironment.getApplication();
		// With no property the location defaults to 50.72,-3.53, the same one the dashboard tests
		// use.
		String fix = System.getProperty("start.location", "50.72,-3.53");
		if (!fix.equals("none")) {
			String[] latLon = fix.split(",");
			setLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
		}
		// The services the application starts as its process comes up run first.
		settle(30);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		settle(30);
		File png = new File("target/start.png");
		saveScreen(activity, png);
		System.out.println("Screen: " + png.getAbsolutePath());
		System.out.println("Texts shown:");
		printTexts(activity.getWindow().getDecorView(), "  ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("  [dialog]");
				printTexts(dialog.getWindow().getDecorView(), "    ");
			}
		}
	}

	/** The host's location service reports this fix from GPS. */
	public static void setLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// A time of now and an accuracy of 20 m make the location look fresh to the app.
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * Lets the app work as a device would: the main looper runs, its clock moving with real time,
	 * and each service the app starts runs (one instance per class while it has not stopped
	 * itself). Returns once nothing has happened for a second and a half, or after maxSeconds.
	 */
	public static void settle(int maxSeconds) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The loop runs until maxSeconds pass or 1.5 seconds go by with nothing busy. With
		// settle(10) and nothing running, it returns after about 1.5 seconds.
		long end = System.currentTimeMillis() + maxSeconds * 1000L;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			// Pending looper work counts as activity even though the idle below runs it, so quiet
			// time restarts whenever it is found.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent intent;
			// Each started service is run at once, and one started during this step is picked up
			// in the same step.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
				busy = true;
			}
			for (ServiceController<? extends Service> service : SERVICES.values()) {
				// A service that has not called stopSelf keeps the loop waiting, as it may still
				// be working.
				busy |= !shadowOf(service.get()).isStoppedBySelf();
			}
			if (busy) {
				quietSince = System.currentTimeMillis();
			}
			// Real sleep lets other threads, such as network loads, make progress between steps.
			Thread.sleep(50);
		}
	}

	private static void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = SERVICES.get(name);
		// A service that stopped itself is destroyed, and the next start creates a new instance,
		// as a device would.
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		// A controller left over from a previous test belongs to another application instance, so
		// it is replaced.
		if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication()) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			SERVICES.put(name, service);
		}
		// Flags 0 and start id 1 are passed with each delivered intent.
		service.withIntent(intent).startCommand(0, 1);
	}

	/** Draws the window, and any dialog shown over it, into a PNG. */
	public static void saveScreen(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The window's laid-out size sets the bitmap size; at 360x640 dp and xhdpi that is
		// 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View view = dialog.getWindow().getDecorView();
				canvas.save();
				// Each dialog is centred over the window: a 600-pixel-wide dialog on a 720-pixel
				// window is shifted 60 pixels right.
				canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
				view.draw(canvas);
				canvas.restore();
			}
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		// Only non-empty texts with some part on screen are printed, and line breaks become " / "
		// so each text stays on one line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
