/*
 * Gives each Robolectric test a cleared app state and small reflection helpers. newProcess resets
 * static fields before every test, place() runs the launcher and Android steps from Start, and the
 * getters read private service state and the drawn widget pages. Tests commit settings and set the
 * location before place(), and the service then works from those values.
 */
package mobi.quaroro.grumpyweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests: a fresh app process for each test (the app's singletons cleared, no retry
 * left queued), UpdateTask's background work run at once, and the widget placed and started as
 * in {@link Start}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	Application app = RuntimeEnvironment.getApplication();
	View widget;
	GrumpyService service;

	@Before
	public void newProcess() throws Exception {
		// With inline execution there is no background thread, so assertions made right after
		// place() see the finished update.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static fields outlive a single test in the same JVM, so without this a singleton or
		// cached id from the previous test would carry over.
		for (String name : new String[] {"instance", "appContext", "uniqueId"}) {
			set(GrumpyService.class, null, name, null);
		}
		GrumpyService.lastUpdateTime = 0;
		set(SettingsStore.class, null, "instance", null);
		set(SettingsStore.class, null, "prefs", null);
		set(PreferencesManager.class, null, "instance", null);
		set(PreferencesManager.class, null, "preferences", null);
		WeatherApi.instance = null;
		// The scheduler is static too, so without this a retry queued by an earlier test would
		// still be counted.
		retries().clear();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	SharedPreferences.Editor settings() {
		return prefs().edit();
	}

	/** The device's network fix: Berlin, a city of stubs/cities.tsv. */
	static void fixInBerlin() {
		Start.setLocation(52.52, 13.41);
	}

	/** Places the widget and runs the service it starts until the update is drawn. */
	void place() {
		widget = Start.placeWidget();
		service = Start.startService();
		Start.idle();
	}

	CurrentWeather weather() throws Exception {
		return (CurrentWeather) get(service, "weather");
	}

	/** What the widget's page shows: Robolectric records the drawables drawn into it. */
	String page(int imageId) {
		Bitmap bitmap = Start.page(widget, imageId);
		// Gives an empty string when nothing is drawn yet, so contains() checks fail instead of
		// throwing.
		return bitmap == null ? "" : shadowOf(bitmap).getDescription();
	}

	/** One of the service's page views, built from its current state. */
	View build(String method) throws Exception {
		// Only a method without parameters is found; it runs on the current service, so it reads
		// whatever settings and weather are stored at that moment.
		Method m = GrumpyService.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return (View) m.invoke(service);
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static int icon(View page, int id) {
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The retries UpdateTask queued on the service's scheduler. */
	static BlockingQueue<Runnable> retries() throws Exception {
		Object scheduler = get(GrumpyService.class, null, "scheduler");
		// Reads field e, declared in the scheduler's superclass; getQueue gives the executor's
		// live queue, so clear() drops pending tasks and size() counts them.
		return ((ScheduledThreadPoolExecutor) get(scheduler.getClass().getSuperclass(), scheduler, "e")).getQueue();
	}

	static Object get(Object target, String name) throws Exception {
		return get(target.getClass(), target, name);
	}

	/**
	 * The type is passed separately from the target so that static fields (null target) and fields
	 * declared in a superclass can be reached, because getDeclaredField sees only the given
	 * class's own fields.
	 */
	static Object get(Class<?> type, Object target, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
