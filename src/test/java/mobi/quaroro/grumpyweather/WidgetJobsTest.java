/*
 * Runs each job end to end through place(): drawing both pages for the device location or a typed
 * city, flipping on tap, the no-location code, display settings, updates on screen-on, the
 * one-time character notification and the usage report. Page checks read Robolectric's list of
 * drawables drawn into each page bitmap, and view checks rebuild the views from the service's
 * current state.
 */
package mobi.quaroro.grumpyweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** One test for each job of the widget and its service. */
public class WidgetJobsTest extends AppCase {
	@Test
	public void placedWidgetShowsWeatherAndForecastForDeviceLocation() throws Exception {
		fixInBerlin();
		place();

		View current = build("buildCurrentView");
		assertEquals("Berlin", text(current, R.id.city_name));
		// The timestamp uses the 24-hour format by default, for example Mon. 9:05.
		assertTrue(text(current, R.id.timestamp).matches("(Sun|Mon|Tue|Wed|Thu|Fri|Sat)\\. \\d{1,2}:\\d\\d"));
		assertEquals("5°C", text(current, R.id.temp));
		// 803 has the same icon by day and night, and descriptions t56 to t65
		assertTrue(page(R.id.widget_image1).matches("(?s).*drawable/black_clouds\n.*drawable/t(5[6-9]|6[0-5]) .*"));

		// today's row is skipped: tomorrow 500, then 600 and 800
		assertTrue(page(R.id.widget_image2).matches(
				"(?s).*drawable/black_sun_rain .*drawable/black_snow .*drawable/black_sun .*"));
		View forecast = build("buildForecastView");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// The first forecast column names tomorrow in full, for example Tuesday when the test runs
		// on a Monday.
		assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(tomorrow.getTime()), text(forecast, R.id.day1));
		assertEquals("6°C/", text(forecast, R.id.temp1));
		// The day temperature carries the slash that separates it from the night value, which sits
		// in its own view.
		assertEquals("0°C", text(forecast, R.id.temp1n));
		assertEquals("-1°C", text(forecast, R.id.temp2n));
		assertEquals("3°C/", text(forecast, R.id.temp3));
	}

	@Test
	public void typedLocationIsFetchedByCityName() throws Exception {
		settings().putBoolean("location_automatic", false).putString("custom_location", "Paris,US").commit();
		place();

		// The typed Paris,US is fetched by name, and the stored name has no country part.
		assertEquals("Paris", weather().getCityName());
		assertTrue(page(R.id.widget_image1).contains("drawable/black_thunder"));
		assertTrue(page(R.id.widget_image2).matches(
				"(?s).*drawable/black_sun .*drawable/black_clouds .*drawable/black_sun_rain .*"));
	}

	@Test
	public void tapFlipsBetweenWeatherAndForecast() throws Exception {
		fixInBerlin();
		place();
		ViewFlipper flipper = widget.findViewById(R.id.view_flipper);

		flipper.performClick();
		Start.idle();
		// Each tap moves the flipper on one page, and the second tap wraps back to the first.
		assertEquals(1, flipper.getDisplayedChild());
		flipper.performClick();
		Start.idle();
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void providerOffShowsNoLocationCode() throws Exception {
		// No location has been set, so the network provider is off.
		place();

		assertEquals(1100, weather().getWeatherId());
		assertTrue(page(R.id.widget_image1).contains("drawable/black_no_location"));
	}

	@Test
	public void displaySettingsChangeThePages() throws Exception {
		settings().putBoolean("light_colors", false).putBoolean("metric_units", false).commit();
		fixInBerlin();
		place();

		assertTrue(page(R.id.widget_image1).contains("drawable/white_clouds"));
		View current = build("buildCurrentView");
		// The result is not 41 °F, the metric 5 °C converted, because each unit is rounded from
		// the unrounded value: 4.6 °C, for example, shows as 5 °C and 40.3 °F shows as 40.
		assertEquals("40°F", text(current, R.id.temp));
		// Dark colours put a colour-matrix filter on the description image.
		assertTrue(((ImageView) current.findViewById(R.id.description)).getColorFilter() instanceof ColorMatrixColorFilter);
	}

	@Test
	public void screenOnUpdatesWhenSet() throws Exception {
		settings().putBoolean("update_on_unlock", true).commit();
		place();
		assertEquals(1100, weather().getWeatherId());

		fixInBerlin();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The first update had no fix; the screen-on broadcast runs a second update, which now
		// finds Berlin.
		Start.idle();
		assertEquals("Berlin", weather().getCityName());
	}

	@Test
	public void newCharacterIsAnnouncedOnce() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		place();

		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.grimmy_1, n.icon);
		assertEquals(R.layout.notification, n.bigContentView.getLayoutId());
		// After the announcement the app version is stored as the string 9; a start made while
		// that version is stored posts no notification.
		assertEquals("9", prefs().getString("app_version", null));

		nm.cancelAll();
		service.onStartCommand(null, 0, 2);
		Start.idle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void everyUpdateIsReportedWithTheSameDeviceId() throws Exception {
		fixInBerlin();
		place();
		// This is the first report of a fresh process: realInterval and onUnlock are both 0, with
		// the default interval of 120.
		String report = "uuid=" + GrumpyService.getUniqueId(app) + " settingsInterval=120 realInterval=0 onUnlock=0";
		Start.await(() -> Start.statsLog().contains(report));

		set(GrumpyService.class, null, "uniqueId", null);
		service.retryUpdate();
		Start.idle();
		// split with limit -1 gives one more part than there are matches, so 3 parts means the
		// line appears twice.
		Start.await(() -> Start.statsLog().split(report, -1).length == 3);
	}
}
