/*
 * Drives the service through its error codes, icon choice, display settings, screen-on receiver
 * and tap handling. Each test sets preferences, location or connectivity before place(), then
 * reads the stored CurrentWeather, the drawn pages, or views rebuilt with build(). A view rebuilt
 * after a settings commit already shows the new setting, with no further update.
 */
package mobi.quaroro.grumpyweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths under the service's jobs. */
public class ServiceRulesTest extends AppCase {

	@Test
	public void noFixShowsNoLocationCodeAndToast() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Here the provider is on but has no last known fix, so the location lookup comes back
		// empty, which gives the no-location code together with its toast.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		place();

		assertEquals(1100, weather().getWeatherId());
		assertEquals(app.getString(R.string.location_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void typedLocationWithoutNetworkShowsNoNetworkCode() throws Exception {
		settings().putBoolean("location_automatic", false).putString("custom_location", "Paris,FR").commit();
		// A null active network means no connection; a typed location skips the location lookup,
		// so the network check is the step that fails.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		place();

		assertEquals(1200, weather().getWeatherId());
		assertTrue(page(R.id.widget_image1).contains("drawable/black_no_network"));
	}

	@Test
	public void failedFetchShowsNoDataCodeAndRetriesEvery120Seconds() throws Exception {
		settings().putBoolean("location_automatic", false).putString("custom_location", "Nowhere,XX").commit();
		place();

		assertEquals(1300, weather().getWeatherId());
		assertEquals(app.getString(R.string.city_placeholder), weather().getCityName());
		assertTrue(page(R.id.widget_image1).contains("drawable/black_no_data"));
		assertFalse(page(R.id.widget_image2).contains("drawable/"));
		assertEquals(1, retries().size());
		// Exactly one retry is queued, 120 seconds out; the delta of 1 allows for the time that
		// has passed since it was scheduled.
		assertEquals(120, ((Delayed) retries().peek()).getDelay(TimeUnit.SECONDS), 1);

		retries().clear();
		// Running the retry by hand repeats the failing fetch, which queues one new retry.
		service.retryUpdate();
		Start.idle();
		assertEquals(1, retries().size());

		// the queued retry fires after a switch to the device's location, which has no fix
		settings().putBoolean("location_automatic", true).commit();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// This is a second start command; the switch to the device location shows only once
		// retryUpdate runs the update again.
		service.onStartCommand(null, 0, 2);
		service.retryUpdate();
		Start.idle();
		assertEquals(1100, weather().getWeatherId());
	}

	@Test
	public void typedLocationWithoutCommaFetchesNothing() throws Exception {
		settings().putBoolean("location_automatic", false).putString("custom_location", "Paris").commit();
		place();

		// Without a comma there is no lookup by city at all, so no weather object is stored and no
		// page is drawn.
		assertNull(weather());
		assertEquals("", page(R.id.widget_image1));
	}

	@Test
	public void heatAndColdReplaceClearAndCloudyIconsAtTheirThresholds() throws Exception {
		fixInBerlin();
		place();
		// Each row holds a units query, a temperature, a weather id and the expected icon. 30 °C
		// or 85 °F turns a clear or cloudy icon into the hot one, and -10 °C or 15 °F into the
		// cold one; one degree short keeps the usual icon, and the 500 row shows that rain at 35
		// °C is not replaced.
		Object[][] cases = {
				{"&units=metric", 30, 800, R.drawable.black_hot}, {"&units=metric", 29, 800, R.drawable.black_sun},
				{"&units=metric", -10, 801, R.drawable.black_cold}, {"&units=metric", -9, 801, R.drawable.black_sun_cloud},
				{"&units=imperial", 85, 899, R.drawable.black_hot}, {"&units=imperial", 84, 800, R.drawable.black_sun},
				{"&units=imperial", 15, 800, R.drawable.black_cold}, {"&units=imperial", 16, 800, R.drawable.black_sun},
				{"&units=metric", 35, 500, R.drawable.black_sun_rain}};
		for (Object[] c : cases) {
			// Values are set straight on the service and on the live CurrentWeather, with no
			// fetch, so buildCurrentView alone decides the icon for each row.
			service.unitsQuery = (String) c[0];
			weather().setTemperature((Integer) c[1]);
			weather().setWeatherId((Integer) c[2]);
			weather().setDay(true);
			assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], icon(build("buildCurrentView"), R.id.status_icon));
		}
	}

	@Test
	public void statusIconFollowsDayAndNightAndNearbyIdsElseUnknown() throws Exception {
		fixInBerlin();
		place();
		Object[][] cases = {
				{800, false, R.drawable.black_moon}, {805, true, R.drawable.black_clouds},
				{950, false, R.drawable.black_moon}, {0, true, R.drawable.black_unknown}};
		for (Object[] c : cases) {
			weather().setTemperature(20);
			weather().setWeatherId((Integer) c[0]);
			weather().setDay((Boolean) c[1]);
			assertEquals("id " + c[0], c[2], icon(build("buildCurrentView"), R.id.status_icon));
		}
	}

	@Test
	public void topBarHidesOnlyWithoutLocationAndTimestamp() throws Exception {
		settings().putBoolean("show_location", false).putString("timestamp_format", "12").commit();
		fixInBerlin();
		place();
		View current = build("buildCurrentView");
		assertEquals(View.VISIBLE, current.findViewById(R.id.top_bar).getVisibility());
		assertEquals("", text(current, R.id.city_name));
		// A 12-hour timestamp such as Mon. 9:05PM keeps the bar visible even with the city name
		// blanked.
		assertTrue(text(current, R.id.timestamp).matches("\\w{3}\\. (1[0-2]|[1-9]):\\d\\d(AM|PM)"));

		settings().putBoolean("show_timestamp", false).commit();
		current = build("buildCurrentView");
		assertEquals(View.GONE, current.findViewById(R.id.top_bar).getVisibility());
		assertEquals(View.GONE, current.findViewById(R.id.line).getVisibility());
	}

	@Test
	public void onlyDarkColorsRotateTheDescriptionsHue() throws Exception {
		fixInBerlin();
		place();
		assertTrue(page(R.id.widget_image2).contains("drawable/black_sun "));
		// Light colours, the default, draw black icons and leave the description unfiltered.
		assertNull(((ImageView) build("buildCurrentView").findViewById(R.id.description)).getColorFilter());

		settings().putBoolean("light_colors", false).commit();
		assertEquals(R.drawable.white_sun, icon(build("buildForecastView"), R.id.status_icon3));
		ColorMatrix m = new ColorMatrix();
		((ColorMatrixColorFilter) ((ImageView) build("buildCurrentView").findViewById(R.id.description))
				.getColorFilter()).getColorMatrix(m);
		float[] a = m.getArray();
		// a grey stays grey, a pure red does not stay red
		for (int row = 0; row < 3; row++) {
			// Summing to 1 per row keeps equal red, green and blue equal, within 0.001 for float
			// rounding; at 0 degrees a[0] would be 1, so below 0.9 means the hue really turned.
			assertEquals(1f, a[row * 5] + a[row * 5 + 1] + a[row * 5 + 2], 1e-3f);
		}
		assertTrue(a[0] < 0.9f);
	}

	@Test
	public void screenOnReceiverRemovesItselfOnceTheSettingIsOff() throws Exception {
		settings().putBoolean("update_on_unlock", true).commit();
		place();
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());

		settings().putBoolean("update_on_unlock", false).commit();
		fixInBerlin();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Start.idle();
		// The code stays 1100 although Berlin now has a fix: the receiver found the setting off,
		// did not update, and unregistered.
		assertEquals(1100, weather().getWeatherId());
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
	}

	@Test
	public void tapOnAnErrorAsksForAnUpdateFirst() throws Exception {
		place();
		assertEquals(1100, weather().getWeatherId());

		fixInBerlin();
		ViewFlipper flipper = widget.findViewById(R.id.view_flipper);
		flipper.performClick();
		Start.idle();
		// The tap first asks for an update, which now finds Berlin, and still flips to the second
		// page.
		assertEquals("Berlin", weather().getCityName());
		assertEquals(1, flipper.getDisplayedChild());
	}
}
