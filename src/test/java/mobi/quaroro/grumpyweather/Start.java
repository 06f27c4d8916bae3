/*
 * Runs the whole app path in Robolectric. placeWidget makes Widget43.onUpdate run, which asks for
 * a service start; setLocation gives the network provider a fix; startService performs the start
 * that was asked for; and idle and await pump the main looper until the pages are drawn. The
 * helpers are static so that AppCase reuses them, while run() also saves the pages, taps once and
 * waits for the usage report.
 */
package mobi.quaroro.grumpyweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the app in Robolectric, its host, which does only what a launcher and Android do:
 * place the widget, give the device a location fix, start the service the widget asked for, and
 * tap the widget. Writes both pages to target/widget_page1.png and target/widget_page2.png.
 *
 * mvn test -Dtest=Start [-Dlat=.. -Dlon=..] -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * WeatherStub's stats handler appends one line per report here; tests only read the file.
	 */
	static final File STATS_LOG = new File("target/stats.log");

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		View widget = placeWidget();
		// Berlin, a city of stubs/cities.tsv, unless lat and lon are given
		setLocation(Double.parseDouble(System.getProperty("lat", "52.52")),
				Double.parseDouble(System.getProperty("lon", "13.41")));
		startService();
		// Unlike AppCase, run() does not make AsyncTask work inline, so the pages may appear only
		// after background work ends, and await keeps polling until both exist.
		await(() -> page(widget, R.id.widget_image1) != null && page(widget, R.id.widget_image2) != null);

		for (int i = 1; i <= 2; i++) {
			Bitmap page = page(widget, i == 1 ? R.id.widget_image1 : R.id.widget_image2);
			File file = new File("target/widget_page" + i + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				// Quality 100 is ignored for PNG, which is lossless.
				page.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Page " + i + ": " + page.getWidth() + "x" + page.getHeight() + " -> " + file);
		}

		ViewFlipper flipper = widget.findViewById(R.id.view_flipper);
		// The click fires the flip PendingIntent set in Widget43.onUpdate; idle delivers that
		// broadcast so the flipper moves to the next page.
		flipper.performClick();
		idle();
		System.out.println("Tapped: showing page " + (flipper.getDisplayedChild() + 1));

		String uuid = GrumpyService.getUniqueId(app);
		// A line holding this device's id shows that a report reached the stats handler.
		await(() -> statsLog().contains(uuid));
		System.out.println("Usage report of device " + uuid + " in " + STATS_LOG);
	}

	/** Places the widget as a launcher does; Widget43.onUpdate runs. Returns the widget's view. */
	static View placeWidget() {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int id = shadowOf(manager).createWidget(Widget43.class, R.layout.grumpy_widget);
		// Robolectric built this view for the new widget; later updates, sent by id or through
		// HostAppWidgetManager by provider, are applied to it.
		return shadowOf(manager).getViewFor(id);
	}

	/** The device's network provider: on, with a last known fix. */
	static void setLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Both calls are needed: a provider that is on but has no fix still gives the no-location
		// code, as ServiceRulesTest shows.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/** Starts the service that was asked for, as Android does; null when none was. */
	static GrumpyService startService() {
		// Takes the intent that Widget43.onUpdate passed to startService; Robolectric only records
		// that intent, so the service does not run until it is built here.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return asked == null ? null
				: Robolectric.buildService(GrumpyService.class, asked).create().startCommand(0, 1).get();
	}

	static Bitmap page(View widget, int imageId) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) widget.findViewById(imageId)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	static void idle() {
		// Runs everything posted to the main looper so far, including broadcasts and view updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread run until the condition holds; fails after 20 seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds with a 50 ms sleep each come to about 20 seconds, plus the time spent idling.
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static String statsLog() {
		try {
			// A missing file reads as empty, so await keeps polling until the first report creates
			// it.
			return STATS_LOG.exists() ? new String(Files.readAllBytes(STATS_LOG.toPath())) : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
