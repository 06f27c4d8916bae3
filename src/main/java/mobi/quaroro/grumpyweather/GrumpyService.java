/*
 * Keeps a home-screen weather widget up to date from a background service: it gets a position from
 * the network location provider or a city string from settings, fetches current weather and a
 * daily forecast through WeatherApi, and draws both into bitmaps shown by the widget.
 * onStartCommand, the screen-on receiver and retryUpdate all funnel into requestUpdate, which
 * either starts an UpdateTask or writes an error weather id and redraws at once. UpdateTask
 * throttles fetches through the static lastUpdateTime, stores results in the weather and forecast
 * fields, then on the main thread reports settings, may schedule a retry and calls updateWidget.
 * updateWidget inflates two layouts, fills them from those fields and settings, renders them to
 * bitmaps and pushes them to every Widget43 instance; flipWidgetView later switches the flipper
 * between the two.
 */
package mobi.quaroro.grumpyweather;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Started service that also serves as its own location listener; its state lives in fields shared
 * between the main thread, the AsyncTask worker and the retry scheduler thread.
 */
public class GrumpyService extends Service implements LocationListener {
	public static boolean updating = false;
	public static boolean enabled = false;
	/**
	 * Time in milliseconds of the last fetch that went past the throttle; 0 means no fetch yet and
	 * turns the 30-minute skip off, which retryUpdate relies on.
	 */
	public static long lastUpdateTime = 0;

	/**
	 * One static single-thread scheduler, so delayed retries run one after another on the same
	 * thread for the whole process.
	 */
	private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Cached copy of the persisted installation id, filled lazily by getUniqueId.
	 */
	private static String uniqueId = null;
	/**
	 * Which flipper child flipWidgetView believes is showing, "weather" or "forecast"; it starts
	 * at "weather".
	 */
	private String currentView = "weather";
	private boolean receiverRegistered = false;
	private boolean useLocation = true;
	/**
	 * Query suffix passed to every WeatherApi fetch; onPreExecute resets it on each UpdateTask,
	 * and the view builders read it to pick the unit label and the heat and cold thresholds.
	 */
	String unitsQuery = "&units=metric";
	/**
	 * Latitude at index 0 and longitude at index 1, or null when no fix is known; volatile because
	 * the main thread writes it and the worker reads it.
	 */
	private volatile double[] location = null;
	private String manualLocation = "";
	/**
	 * Latest results shown by the widget; requestUpdate may replace weather with an error
	 * placeholder, while UpdateTask overwrites each one only when a fetch returns non-null.
	 */
	private CurrentWeather weather = null;
	private DailyForecast forecast = null;
	/**
	 * Both set in onCreate to the running service, so getInstance hands out the live instance once
	 * the system has created it.
	 */
	private static Context appContext;
	private static volatile GrumpyService instance = null;
	/**
	 * Last rendered images, kept so flipWidgetView can tell which of the two views has something
	 * to show.
	 */
	private Bitmap weatherBitmap, forecastBitmap;

	/**
	 * Returns an id that stays the same across runs: the first call loads it from private
	 * preferences or, when none is stored, creates a random UUID and writes it with a blocking
	 * commit. Being static synchronized, concurrent first calls cannot create two ids in one
	 * process.
	 */
	public static synchronized String getUniqueId(Context pContext) {
		if (uniqueId == null) {
			SharedPreferences sharedPrefs = pContext
					.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
			uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
			if (uniqueId == null) {
				uniqueId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("PREF_UNIQUE_ID", uniqueId);
				editor.commit();
			}
		}
		return uniqueId;
	}

	/**
	 * Maps each name from a weather class description to its drawable resource id, in input order.
	 * Names without a matching branch add nothing, so the returned list can be shorter than the
	 * input or empty; the caller picks one entry at random.
	 */
	private ArrayList<Integer> getIconResIds(String[] icons) {
		ArrayList<Integer> resIds = new ArrayList<Integer>();
		for (int i = 0; i < icons.length; i++) {
			String icon = icons[i];
			if (icon.equals("t1")) {
				resIds.add(R.drawable.t1);
			} else if (icon.equals("t2")) {
				resIds.add(R.drawable.t2);
			} else if (icon.equals("t3")) {
				resIds.add(R.drawable.t3);
			} else if (icon.equals("t4")) {
				resIds.add(R.drawable.t4);
			} else if (icon.equals("t5")) {
				resIds.add(R.drawable.t5);
			} else if (icon.equals("t6")) {
				resIds.add(R.drawable.t6);
			} else if (icon.equals("t7")) {
				resIds.add(R.drawable.t7);
			} else if (icon.equals("t8")) {
				resIds.add(R.drawable.t8);
			} else if (icon.equals("t10")) {
				resIds.add(R.drawable.t10);
			} else if (icon.equals("t11")) {
				resIds.add(R.drawable.t11);
			} else if (icon.equals("t12")) {
				resIds.add(R.drawable.t12);
			} else if (icon.equals("t13")) {
				resIds.add(R.drawable.t13);
			} else if (icon.equals("t14")) {
				resIds.add(R.drawable.t14);
			} else if (icon.equals("t15")) {
				resIds.add(R.drawable.t15);
			} else if (icon.equals("t16")) {
				resIds.add(R.drawable.t16);
			} else if (icon.equals("t17")) {
				resIds.add(R.drawable.t17);
			} else if (icon.equals("t18")) {
				resIds.add(R.drawable.t18);
			} else if (icon.equals("t19")) {
				resIds.add(R.drawable.t19);
			} else if (icon.equals("t20")) {
				resIds.add(R.drawable.t20);
			} else if (icon.equals("t21")) {
				resIds.add(R.drawable.t21);
			} else if (icon.equals("t22")) {
				resIds.add(R.drawable.t22);
			} else if (icon.equals("t23")) {
				resIds.add(R.drawable.t23);
			} else if (icon.equals("t24")) {
				resIds.add(R.drawable.t24);
			} else if (icon.equals("t25")) {
				resIds.add(R.drawable.t25);
			} else if (icon.equals("t26")) {
				resIds.add(R.drawable.t26);
			} else if (icon.equals("t27")) {
				resIds.add(R.drawable.t27);
			} else if (icon.equals("t28")) {
				resIds.add(R.drawable.t28);
			} else if (icon.equals("t29")) {
				resIds.add(R.drawable.t29);
			} else if (icon.equals("t30")) {
				resIds.add(R.drawable.t30);
			} else if (icon.equals("t31")) {
				resIds.add(R.drawable.t31);
			} else if (icon.equals("t32")) {
				resIds.add(R.drawable.t32);
			} else if (icon.equals("t33")) {
				resIds.add(R.drawable.t33);
			} else if (icon.equals("t34")) {
				resIds.add(R.drawable.t34);
			} else if (icon.equals("t35")) {
				resIds.add(R.drawable.t35);
			} else if (icon.equals("t37")) {
				resIds.add(R.drawable.t37);
			} else if (icon.equals("t4")) {
				resIds.add(R.drawable.t4);
			} else if (icon.equals("t40")) {
				resIds.add(R.drawable.t40);
			} else if (icon.equals("t42")) {
				resIds.add(R.drawable.t42);
			} else if (icon.equals("t43")) {
				resIds.add(R.drawable.t43);
			} else if (icon.equals("t44")) {
				resIds.add(R.drawable.t44);
			} else if (icon.equals("t45")) {
				resIds.add(R.drawable.t45);
			} else if (icon.equals("t46")) {
				resIds.add(R.drawable.t46);
			} else if (icon.equals("t47")) {
				resIds.add(R.drawable.t47);
			} else if (icon.equals("t48")) {
				resIds.add(R.drawable.t48);
			} else if (icon.equals("t49")) {
				resIds.add(R.drawable.t49);
			} else if (icon.equals("t50")) {
				resIds.add(R.drawable.t50);
			} else if (icon.equals("t51")) {
				resIds.add(R.drawable.t51);
			} else if (icon.equals("t52")) {
				resIds.add(R.drawable.t52);
			} else if (icon.equals("t53")) {
				resIds.add(R.drawable.t53);
			} else if (icon.equals("t54")) {
				resIds.add(R.drawable.t54);
			} else if (icon.equals("t55")) {
				resIds.add(R.drawable.t55);
			} else if (icon.equals("t56")) {
				resIds.add(R.drawable.t56);
			} else if (icon.equals("t57")) {
				resIds.add(R.drawable.t57);
			} else if (icon.equals("t58")) {
				resIds.add(R.drawable.t58);
			} else if (icon.equals("t59")) {
				resIds.add(R.drawable.t59);
			} else if (icon.equals("t60")) {
				resIds.add(R.drawable.t60);
			} else if (icon.equals("t61")) {
				resIds.add(R.drawable.t61);
			} else if (icon.equals("t62")) {
				resIds.add(R.drawable.t62);
			} else if (icon.equals("t63")) {
				resIds.add(R.drawable.t63);
			} else if (icon.equals("t64")) {
				resIds.add(R.drawable.t64);
			} else if (icon.equals("t65")) {
				resIds.add(R.drawable.t65);
			} else if (icon.equals("t66")) {
				resIds.add(R.drawable.t66);
			} else if (icon.equals("t67")) {
				resIds.add(R.drawable.t67);
			} else if (icon.equals("t68")) {
				resIds.add(R.drawable.t68);
			} else if (icon.equals("t69")) {
				resIds.add(R.drawable.t69);
			} else if (icon.equals("t70")) {
				resIds.add(R.drawable.t70);
			} else if (icon.equals("t73")) {
				resIds.add(R.drawable.t73);
			} else if (icon.equals("t74")) {
				resIds.add(R.drawable.t74);
			} else if (icon.equals("t75")) {
				resIds.add(R.drawable.t75);
			} else if (icon.equals("t76")) {
				resIds.add(R.drawable.t76);
			} else if (icon.equals("t77")) {
				resIds.add(R.drawable.t77);
			} else if (icon.equals("t78")) {
				resIds.add(R.drawable.t78);
			} else if (icon.equals("t79")) {
				resIds.add(R.drawable.t79);
			} else if (icon.equals("t80")) {
				resIds.add(R.drawable.t80);
			} else if (icon.equals("t81")) {
				resIds.add(R.drawable.t81);
			} else if (icon.equals("t82")) {
				resIds.add(R.drawable.t82);
			} else if (icon.equals("t83")) {
				resIds.add(R.drawable.t83);
			} else if (icon.equals("t84")) {
				resIds.add(R.drawable.t84);
			} else if (icon.equals("t85")) {
				resIds.add(R.drawable.t85);
			} else if (icon.equals("t86")) {
				resIds.add(R.drawable.t86);
			} else if (icon.equals("t87")) {
				resIds.add(R.drawable.t87);
			} else if (icon.equals("t88")) {
				resIds.add(R.drawable.t88);
			} else if (icon.equals("t89")) {
				resIds.add(R.drawable.t89);
			} else if (icon.equals("t90")) {
				resIds.add(R.drawable.t90);
			} else if (icon.equals("t91")) {
				resIds.add(R.drawable.t91);
			} else if (icon.equals("t92")) {
				resIds.add(R.drawable.t92);
			} else if (icon.equals("t93")) {
				resIds.add(R.drawable.t93);
			} else if (icon.equals("t94")) {
				resIds.add(R.drawable.t94);
			} else if (icon.equals("t95")) {
				resIds.add(R.drawable.t95);
			} else if (icon.equals("t96")) {
				resIds.add(R.drawable.t96);
			} else if (icon.equals("t97")) {
				resIds.add(R.drawable.t97);
			} else if (icon.equals("t98")) {
				resIds.add(R.drawable.t98);
			} else if (icon.equals("t99")) {
				resIds.add(R.drawable.t99);
			} else if (icon.equals("t100")) {
				resIds.add(R.drawable.t100);
			} else if (icon.equals("t101")) {
				resIds.add(R.drawable.t101);
			} else if (icon.equals("t102")) {
				resIds.add(R.drawable.t102);
			} else if (icon.equals("t103")) {
				resIds.add(R.drawable.t103);
			} else if (icon.equals("t104")) {
				resIds.add(R.drawable.t104);
			} else if (icon.equals("t105")) {
				resIds.add(R.drawable.t105);
			} else if (icon.equals("t106")) {
				resIds.add(R.drawable.t106);
			} else if (icon.equals("t107")) {
				resIds.add(R.drawable.t107);
			} else if (icon.equals("t108")) {
				resIds.add(R.drawable.t108);
			}
		}
		return resIds;
	}

	/**
	 * Double-checked lazy accessor; after onCreate has run it returns the service the system
	 * created, because onCreate writes that object into instance.
	 */
	public static GrumpyService getInstance() {
		if (instance == null) {
			synchronized (GrumpyService.class) {
				if (instance == null) {
					instance = new GrumpyService();
				}
				return instance;
			}
		}
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// These must be set before onStartCommand, which reads settings through appContext.
		appContext = this;
		instance = this;
	}

	/**
	 * Lays the view out at the screen size from the window manager, then draws it into a fresh
	 * ARGB_4444 bitmap of its measured size. The type string picks which field receives the
	 * bitmap, "weather" or "forecast"; updateWidget reads that field straight after. Any failure
	 * is printed and the previous bitmap stays in the field.
	 */
	private void renderToBitmap(View view, String type) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Detached inflated views have no parent, so they get wrap-content params here before
		// measure and layout.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(metrics.widthPixels, metrics.heightPixels);
		view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		view.buildDrawingCache();
		Canvas canvas = null;
		try {
			if (type.equals("weather")) {
				weatherBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
						view.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
				canvas = new Canvas(weatherBitmap);
			} else if (type.equals("forecast")) {
				forecastBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
						view.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
				canvas = new Canvas(forecastBitmap);
			}
			view.draw(canvas);
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
		}
	}

	/**
	 * The flag stops a second registration of the same receiver, and unregisterScreenReceiver
	 * checks it before unregistering.
	 */
	private void registerScreenReceiver() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			registerReceiver(screenOnReceiver, filter);
			receiverRegistered = true;
		}
	}

	/**
	 * Failures while unregistering are logged and the flag is still cleared, so later calls do not
	 * retry.
	 */
	private void unregisterScreenReceiver() {
		if (receiverRegistered) {
			try {
				unregisterReceiver(screenOnReceiver);
			} catch (Exception e) {
				Log.e("mobinet.GrumpyService", "Failed unregistering recivers."
						+ e.getMessage());
				e.printStackTrace();
			}
			receiverRegistered = false;
		}
	}

	/**
	 * On each screen-on broadcast this either requests an update or, when the unlock setting has
	 * been turned off since registration, unregisters itself so no more broadcasts arrive.
	 */
	BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("mobinet.GrumpyService", "Screen ON");
			try {
				if (SettingsStore.getInstance(context).isUpdateOnUnlock()) {
					requestUpdate();
				} else {
					unregisterScreenReceiver();
				}
			} catch (Exception e) {
				Log.e("mobinet.GrumpyService", "screenOnReceiver Error: "
						+ e.getMessage());
			}
		}
	};

	@Override
	public void onDestroy() {
		Log.d("mobinet.GrumpyService", "DESTROYED");
		unregisterScreenReceiver();
		stopSelf();
		super.onDestroy();
	}

	/**
	 * Each start command applies the current unlock setting to the receiver first and then
	 * requests an update; START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SettingsStore.getInstance(appContext).isUpdateOnUnlock()) {
			registerScreenReceiver();
		} else {
			unregisterScreenReceiver();
		}
		requestUpdate();
		return START_STICKY;
	}

	/**
	 * Decides how to update from the settings and device state. With automatic location it needs
	 * the network provider enabled and a last known fix; otherwise it needs an active network.
	 * When a condition fails it shows an error id (1100 for location, 1200 for network) and
	 * redraws right away without fetching. An existing forecast is kept in that case; a
	 * placeholder forecast is made only when none exists yet.
	 */
	private void requestUpdate() {
		Log.d("mobinet.GrumpyService", "requestUpdate");

		if (appContext == null) {
			appContext = getApplicationContext();
		}
		// Saved in a field because UpdateTask reads useLocation later on the worker thread to
		// choose between coordinates and the city string.
		useLocation = SettingsStore.getInstance(appContext)
				.isLocationAutomatic();
		if (useLocation) {
			if (isNetworkLocationEnabled()) {
				fetchLastLocation();
				// The return value of fetchLastLocation is not used; the location field is checked
				// instead, since the same call sets it.
				if (location != null) {
					new UpdateTask().execute();
				} else {
					Toast.makeText(appContext, R.string.location_null,
							Toast.LENGTH_LONG).show();
					weather = new CurrentWeather(appContext);
					// Error code if location == null
					weather.setWeatherId(1100);
					if (forecast == null) {
						forecast = new DailyForecast(appContext);
						forecast.prependWeatherId(1100);
					}
					updateWidget();
				}
			} else {
				weather = new CurrentWeather(appContext);
				// Error code if locationEnabled == false
				weather.setWeatherId(1100);
				if (forecast == null) {
					forecast = new DailyForecast(appContext);
					forecast.prependWeatherId(1100);
				}
				updateWidget();
			}
		} else {
			// In manual mode only connectivity is checked here; whether the custom location string
			// can be used is decided later in fetchWeather.
			if (isNetworkConnected()) {
				new UpdateTask().execute();
			} else {
				weather = new CurrentWeather(appContext);
				// Error code if networkConnected == false
				weather.setWeatherId(1200);
				if (forecast == null) {
					forecast = new DailyForecast(appContext);
					forecast.prependWeatherId(1200);
				}
				updateWidget();
			}
		}
		// Announce the new character once
		if (SettingsStore.getInstance(appContext).getAppVersion() < 9) {
			// The stored version goes to 9 before the notification is posted, so every later call
			// skips this block.
			SettingsStore.getInstance(appContext).setAppVersion(9);
			showNotification();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.grimmy_1)
				.setContentTitle("Grimmy the reaper")
				.setContentText("New character arrived to Grumpy Weather. Check out now!");

		builder.setSound(RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		Notification notification = builder.build();
		// The expanded layout is attached only on API 16 and above; older devices get just the
		// title and text set on the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.bigContentView = new RemoteViews(
					appContext.getPackageName(), R.layout.notification);
		}

		// Pass the Notification to the NotificationManager:
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Posting with a fixed id replaces any earlier notification from this method instead of
		// adding another.
		notificationManager.notify(19872014, notification);
	}

	/**
	 * Asks for one network fix with this service as listener, whose callbacks do nothing, and then
	 * reads the provider's last known fix synchronously, so a fix reported by that request is
	 * picked up only on a later call. The field becomes the new coordinates or null; any
	 * exception, for example from a missing permission, also leaves it null and returns false.
	 */
	private boolean fetchLastLocation() {
		try {
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
			Location lastKnownLocation = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastKnownLocation != null) {
				// Filled before it is shared, so UpdateTask never reads a half-set fix.
				location = new double[] {lastKnownLocation.getLatitude(),
						lastKnownLocation.getLongitude()};
				return true;
			} else {
				location = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			location = null;
		}
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Whole minutes since the previous fetch, worked out on the worker thread and read in
	 * deliverResult for the settings report.
	 */
	private int minutesSinceUpdate = 0;

	/**
	 * One fetch-and-redraw cycle: onPreExecute picks units on the main thread, doInBackground
	 * fetches in the background, and onPostExecute hands the Boolean to deliverResult on the main
	 * thread.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchWeather(params);
		}

		/**
		 * Returns false when the fetch is skipped and true once the fetch step has run, even if
		 * WeatherApi returned nothing or no city string could be used.
		 */
		protected Boolean fetchWeather(Void... params) {
			Boolean updated = false;
			long currentTime = System.currentTimeMillis();

			// Integer division floors the difference, for example 2,700,000 ms gives 45 minutes;
			// on the first run lastUpdateTime is 0, so the huge value is forced to 0 below.
			minutesSinceUpdate = (int) ((currentTime - GrumpyService.lastUpdateTime) / 60000);
			if (lastUpdateTime == 0) {
				minutesSinceUpdate = 0;
			}

			// The skip applies only when a real result is on screen: a weather id above 1000 is
			// one of the codes this class uses for errors, so an error display never holds off a
			// new fetch. Example: last fetch 20 minutes ago with weather id 500 skips; 31 minutes
			// ago fetches.
			if (lastUpdateTime != 0
					&& minutesSinceUpdate <= 30
					&& weather != null && weather.getWeatherId() <= 1000) {
				// Skip updating, less then 30 minutes since last update.
				return updated;
			}
			// The time is recorded before the network calls, so a failed fetch still counts toward
			// the 30-minute window unless retryUpdate clears it.
			lastUpdateTime = currentTime;

			if (useLocation) {
				// One read of the fix, which the main thread may clear meanwhile. Without a fix
				// nothing is fetched, and the widget keeps the 1100 that requestUpdate showed.
				double[] lastLocation = location;
				if (lastLocation == null) {
					return updated;
				}
				CurrentWeather tmpWeather = WeatherApi.getInstance(appContext)
						.fetchCurrentWeather(lastLocation[0], lastLocation[1],
								unitsQuery);
				if (tmpWeather != null) {
					// Got new weather
					weather = tmpWeather;
				}
				DailyForecast dailyForecast = WeatherApi.getInstance(appContext)
						.fetchDailyForecast(lastLocation[0], lastLocation[1],
								unitsQuery);
				if (dailyForecast != null) {
					forecast = dailyForecast;
				}
			} else {
				// The city string is used only if it is non-empty and contains a comma; otherwise
				// neither fetch runs and the fields keep their previous values.
				manualLocation = SettingsStore.getInstance(appContext)
						.getCustomLocation();
				if (manualLocation.length() > 0 && manualLocation.contains(",")) {
					CurrentWeather tmpWeather = WeatherApi
							.getInstance(appContext).fetchCurrentWeatherByCity(
									manualLocation, unitsQuery);
					if (tmpWeather != null) {
						// Got new weather
						weather = tmpWeather;
					}
					DailyForecast dailyForecast = WeatherApi.getInstance(
							appContext).fetchDailyForecastByCity(
							manualLocation, unitsQuery);
					if (dailyForecast != null) {
						forecast = dailyForecast;
					}
				}
			}
			updated = true;
			return updated;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so both the fetch URLs and the later
			// view building see the same unit choice.
			if (SettingsStore.getInstance(appContext).isMetricUnits()) {
				unitsQuery = "&units=metric";
			} else {
				unitsQuery = "&units=imperial";
			}
		}

		protected void onPostExecute(Boolean updated) {
			this.deliverResult(updated);
		}

		/**
		 * Reports the update interval, elapsed minutes and unlock flag (1 or 0) only after a fetch
		 * ran; report failures are swallowed so they never block the redraw.
		 */
		private void deliverResult(Boolean updated) {
			try {
				if (updated) {
					WeatherApi.getInstance(appContext).reportSettings(
							getUniqueId(appContext),
							SettingsStore.getInstance(appContext)
									.getUpdateInterval(),
							minutesSinceUpdate,
							SettingsStore.getInstance(appContext)
									.isUpdateOnUnlock() ? 1 : 0);
				}
			} catch (Exception e) {
				// Silent fail if unable to report settings
			}
			try {
				// A retry is scheduled when there is still no weather object or its id is 1300;
				// each retry that ends the same way schedules another one 120 seconds later.
				if (weather == null || weather.getWeatherId() == 1300) {
					// If weather is still missing, retry the update in
					// 120 seconds, continues until it arrives
					Runnable task = new Runnable() {
						public void run() {
							retryUpdate();
						}
					};
					scheduler.schedule(task, 120L,
							TimeUnit.SECONDS);
				}
				// The widget is redrawn whether or not a retry was scheduled, so error states are
				// still shown.
				updateWidget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the scheduler thread; clearing lastUpdateTime turns the 30-minute throttle off so
	 * the new task really fetches.
	 */
	public void retryUpdate() {
		Log.d("mobinet.GrumpyService",
				"Can't get stupid weather. Let's try again... fuck!");
		GrumpyService.lastUpdateTime = 0;
		new UpdateTask().execute();
	}

	/**
	 * Builds one RemoteViews for the widget, sets whichever of the two images could be built and
	 * sends it to every Widget43 instance. A view builder that returns null leaves its image out
	 * of this update.
	 */
	private void updateWidget() {
		View currentView, forecastView;
		RemoteViews updateViews = new RemoteViews(appContext.getPackageName(),
				R.layout.grumpy_widget);
		ComponentName thisWidget = new ComponentName(this, Widget43.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);

		currentView = buildCurrentView();
		if (currentView != null) {
			renderToBitmap(currentView, "weather");
			updateViews
					.setImageViewBitmap(R.id.widget_image1, weatherBitmap);
		}
		forecastView = buildForecastView();
		if (forecastView != null) {
			renderToBitmap(forecastView, "forecast");
			updateViews.setImageViewBitmap(R.id.widget_image2,
					forecastBitmap);
		}
		manager.updateAppWidget(thisWidget, updateViews);
	}

	/**
	 * Fills the three forecast days from the forecast field: day label, "day temp + unit + /" and
	 * "night temp + unit", and an icon per day. Any exception while filling falls to the outer
	 * catch, which returns a freshly inflated layout of the same colour scheme with none of the
	 * forecast data.
	 */
	private View buildForecastView() {
		LayoutInflater inflater;
		View forecastView;
		Log.d("mobinet.GrumpyService", "Updating Widget");
		try {
			boolean lightColors = SettingsStore.getInstance(appContext)
					.isLightColors();
			String customIcons = SettingsStore.getInstance(appContext)
					.getCustomIcons();
			// Light or dark layout follows the colour setting; the same choice picks the icon name
			// prefix below.
			if (lightColors) {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				forecastView = inflater.inflate(
						R.layout.grumpy_forecast_layout_light, null);
			} else {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				forecastView = inflater.inflate(
						R.layout.grumpy_forecast_layout_dark, null);
			}
			TextView day1, day2, day3, temp1, temp2, temp3, temp1n, temp2n, temp3n;
			ImageView icon1, icon2, icon3;
			TextView[] days = new TextView[3];
			ImageView[] icons = new ImageView[3];
			day1 = (TextView) forecastView.findViewById(R.id.day1);
			temp1 = (TextView) forecastView.findViewById(R.id.temp1);
			temp1n = (TextView) forecastView.findViewById(R.id.temp1n);
			icon1 = (ImageView) forecastView.findViewById(R.id.status_icon1);
			day2 = (TextView) forecastView.findViewById(R.id.day2);
			temp2 = (TextView) forecastView.findViewById(R.id.temp2);
			temp2n = (TextView) forecastView.findViewById(R.id.temp2n);
			icon2 = (ImageView) forecastView.findViewById(R.id.status_icon2);
			day3 = (TextView) forecastView.findViewById(R.id.day3);
			temp3 = (TextView) forecastView.findViewById(R.id.temp3);
			temp3n = (TextView) forecastView.findViewById(R.id.temp3n);
			icon3 = (ImageView) forecastView.findViewById(R.id.status_icon3);
			days[0] = day1;
			days[1] = day2;
			days[2] = day3;
			icons[0] = icon1;
			icons[1] = icon2;
			icons[2] = icon3;
			for (int i = 0; i < 3; i++) {
				days[i].setText(forecast.getDayLabel(i));
			}
			String unitsText;
			// The unit label follows the units of the last UpdateTask, not the current setting, so
			// labels match the numbers that were fetched.
			if (unitsQuery.equals("&units=metric")) {
				unitsText = getResources().getString(R.string.celsius);
			} else {
				unitsText = getResources().getString(
						R.string.fahrenheit);
			}
			// For example a day temperature of 20 gives "20" followed by the unit string and "/",
			// and the night field then shows the low with the unit.
			temp1.setText(forecast.getDayTemp(0) + unitsText + "/");
			temp2.setText(forecast.getDayTemp(1) + unitsText + "/");
			temp3.setText(forecast.getDayTemp(2) + unitsText + "/");
			temp1n.setText(forecast.getNightTemp(0) + unitsText);
			temp2n.setText(forecast.getNightTemp(1) + unitsText);
			temp3n.setText(forecast.getNightTemp(2) + unitsText);

			// The black_ or white_ prefix is used only for the built-in icon set; a custom set
			// names its drawables without a prefix.
			String resPrefix = "";
			if (customIcons.equals("none")) {
				if (lightColors) {
					resPrefix = "black_";
				} else {
					resPrefix = "white_";
				}
			}
			TypedArray weatherClasses = null, weatherMap = null;
			int statusId = 0;
			// Each day's weather id names a typed array: "array/s" plus the id for the class data
			// and, for a custom set named c, "array/c" plus the id for icon names; with no custom
			// set both come from the same s array.
			for (int i = 0; i < 3; i++) {
			    statusId = forecast.getWeatherId(i);
				try {
					weatherClasses = getResources().obtainTypedArray(
							appContext
									.getResources()
									.getIdentifier(
											"array/s" + statusId, null,
											appContext.getPackageName()));
					if (customIcons.equals("none")) {
						weatherMap = getResources().obtainTypedArray(
								appContext
										.getResources()
										.getIdentifier(
												"array/s" + statusId, null,
												appContext.getPackageName()));
					} else {
						weatherMap = getResources().obtainTypedArray(
								appContext.getResources().getIdentifier(
										"array/" + customIcons + statusId,
										null, appContext.getPackageName()));
					}
				} catch (Exception e) {
					e.printStackTrace();
					weatherClasses = null;
					weatherMap = null;
				}
				// When either array is missing for that id, both are looked up again under status
				// 1400.
				if (weatherClasses == null || weatherMap == null) {
					try {
						statusId = 1400;
						weatherClasses = getResources().obtainTypedArray(
								appContext.getResources().getIdentifier(
										"array/s" + statusId, null,
										appContext.getPackageName()));
						if (customIcons.equals("none")) {
							weatherMap = getResources().obtainTypedArray(
									appContext
											.getResources()
											.getIdentifier(
													"array/s" + statusId,
													null,
													appContext.getPackageName()));
						} else {
							weatherMap = getResources()
									.obtainTypedArray(
											appContext
													.getResources()
													.getIdentifier(
															"array/"
																	+ customIcons
																	+ statusId,
															null,
															appContext
																	.getPackageName()));
						}
					} catch (Exception e) {
						e.printStackTrace();
						weatherClasses = null;
						weatherMap = null;
					}
				}
				// Index 0 of the icon array is the drawable name used for each forecast day; the
				// forecast has no night variant here.
				int statusIconId = appContext
						.getResources()
						.getIdentifier(
								"drawable/" + resPrefix
										+ weatherMap.getString(0), null,
								appContext.getPackageName());
				icons[i].setImageResource(statusIconId);
				// Each pair is recycled inside the loop before the next day obtains its own
				// arrays.
				weatherClasses.recycle();
				weatherMap.recycle();
			}
			return forecastView;
		} catch (Exception e) {
			Log.e("mobinet.GrumpyService",
					"Error while updating widget." + e.getMessage());
			e.printStackTrace();
			if (SettingsStore.getInstance(appContext).isLightColors()) {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				forecastView = inflater.inflate(
						R.layout.grumpy_forecast_layout_light, null);
			} else {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				forecastView = inflater.inflate(
						R.layout.grumpy_forecast_layout_dark, null);
			}
			return forecastView;
		}
	}

	/**
	 * Fills the current-weather layout from the weather field: optional top bar with city and
	 * time, temperature with unit, a status icon chosen by weather id and day or night, and a
	 * randomly picked description image. Any exception while filling it is logged and null is
	 * returned, so updateWidget leaves the first image out of that update.
	 */
	private View buildCurrentView() {
		boolean lightColors;
		String customIcons;
		LayoutInflater inflater;
		View widgetView;
		Log.d("mobinet.GrumpyService", "Updating Widget");
		try {
			lightColors = SettingsStore.getInstance(appContext)
					.isLightColors();
			customIcons = SettingsStore.getInstance(appContext)
					.getCustomIcons();
			if (lightColors) {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				widgetView = inflater.inflate(
						R.layout.grumpy_widget_layout_light, null);
			} else {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				widgetView = inflater.inflate(
						R.layout.grumpy_widget_layout_dark, null);
			}
			View topBar;
			View line;
			TextView cityName, timestamp, temp;
			ImageView statusIcon, descriptionImg;
			TypedArray weatherClasses = null, weatherMap = null;

			topBar = widgetView.findViewById(R.id.top_bar);
			line = widgetView.findViewById(R.id.line);
			cityName = (TextView) widgetView.findViewById(R.id.city_name);
			timestamp = (TextView) widgetView.findViewById(R.id.timestamp);
			temp = (TextView) widgetView.findViewById(R.id.temp);
			statusIcon = (ImageView) widgetView.findViewById(R.id.status_icon);
			descriptionImg = (ImageView) widgetView.findViewById(R.id.description);

			boolean showLocation = SettingsStore.getInstance(appContext)
					.isShowLocation();
			boolean showTimestamp = SettingsStore.getInstance(appContext)
					.isShowTimestamp();
			// The top bar and its separator are shown when at least one of city or time is
			// enabled; a disabled item gets empty text rather than being hidden.
			if (showLocation || showTimestamp) {
				topBar.setVisibility(View.VISIBLE);
				line.setVisibility(View.VISIBLE);
				if (showLocation) {
					cityName.setText(weather.getCityName());
				} else {
					cityName.setText("");
				}
				if (showTimestamp) {
					timestamp.setText(formatTimestamp());
				} else {
					timestamp.setText("");
				}
			} else {
				topBar.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
			}

			String unitsText;
			boolean extremeHeat = false;
			boolean extremeCold = false;
			// Thresholds depend on units: metric 30 and above is heat and -10 and below is cold,
			// imperial 85 and above and 15 and below.
			if (unitsQuery.equals("&units=metric")) {
				unitsText = getResources().getString(R.string.celsius);
				if (weather.getTemperature() >= 30) {
					extremeHeat = true;
				} else if (weather.getTemperature() <= -10) {
					extremeCold = true;
				}
			} else {
				unitsText = getResources().getString(
						R.string.fahrenheit);
				if (weather.getTemperature() >= 85) {
					extremeHeat = true;
				} else if (weather.getTemperature() <= 15) {
					extremeCold = true;
				}
			}
			temp.setText(weather.getTemperature() + unitsText);
			int statusId = weather.getWeatherId();
			// Only ids from 800 to 899 are replaced: for example id 800 at 31 degrees metric
			// becomes 904, at -12 it becomes 903, and any other id keeps its value regardless of
			// temperature.
			if (statusId >= 800 && statusId < 900) {
				if (extremeHeat) {
					statusId = 904;
				} else if (extremeCold) {
					statusId = 903;
				}
			}
			try {
				weatherClasses = getResources().obtainTypedArray(
						appContext
								.getResources()
								.getIdentifier(
										"array/s" + statusId, null,
										appContext.getPackageName()));
				if (customIcons.equals("none")) {
					weatherMap = getResources().obtainTypedArray(
							appContext
									.getResources()
									.getIdentifier(
											"array/s" + statusId, null,
											appContext.getPackageName()));
				} else {
					weatherMap = getResources().obtainTypedArray(
							appContext.getResources().getIdentifier(
									"array/" + customIcons + statusId, null,
									appContext.getPackageName()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				weatherClasses = null;
				weatherMap = null;
			}
			// If the id has no arrays, nearby ids in the same hundred are tried instead of giving
			// up at once.
			if (weatherClasses == null || weatherMap == null) {
				try {
					int id = 0;
					// Walks upward: from 802 it tries 803, 804 and so on up to 898 and stops on
					// the first that exists; at 899 it breaks without a lookup, so ids ending in
					// 99 are never tried.
					while (id == 0) {
						++statusId;
						if (statusId % 100 >= 99)
							break;
						id = appContext
								.getResources()
								.getIdentifier(
										"array/s" + statusId, null,
										appContext.getPackageName());
					}
					// Runs only if the upward walk found nothing, and walks down from where that
					// walk stopped, for example 898 to 801; reaching an id ending in 00 switches
					// to 1400 and the loop ends when that lookup succeeds.
					while (id == 0) {
						--statusId;
						if (statusId % 100 > 0) {
							id = appContext
									.getResources()
									.getIdentifier(
											"array/s" + statusId, null,
											appContext.getPackageName());
						} else {
							statusId = 1400;
							id = appContext
									.getResources()
									.getIdentifier(
											"array/s" + statusId, null,
											appContext.getPackageName());
						}
					}
					// Both arrays come from the one id found by the search, so a custom icon set
					// is not used on this path.
					weatherClasses = getResources().obtainTypedArray(id);
					if (customIcons.equals("none")) {
						weatherMap = getResources().obtainTypedArray(id);
					} else {
						weatherMap = getResources().obtainTypedArray(id);
					}
				} catch (Exception e) {
					e.printStackTrace();
					weatherClasses = null;
					weatherMap = null;
				}
			}
			// Last resort when the search threw: status 1400 is used with the same s or custom
			// naming as the first lookup.
			if (weatherClasses == null || weatherMap == null) {
				try {
					weatherClasses = getResources().obtainTypedArray(
							appContext.getResources().getIdentifier(
									"array/s" + 1400, null,
									appContext.getPackageName()));
					if (customIcons.equals("none")) {
						weatherMap = getResources().obtainTypedArray(
								appContext
										.getResources()
										.getIdentifier(
												"array/s" + 1400, null,
												appContext.getPackageName()));
					} else {
						weatherMap = getResources().obtainTypedArray(
								appContext.getResources().getIdentifier(
										"array/" + customIcons + 1400, null,
										appContext.getPackageName()));
					}
				} catch (Exception e) {
					e.printStackTrace();
					weatherClasses = null;
					weatherMap = null;
				}
			}

			String resPrefix = "";
			if (customIcons.equals("none")) {
				if (lightColors) {
					resPrefix = "black_";
				} else {
					resPrefix = "white_";
				}
			}
			// The weather's day flag picks the icon name: index 0 for day and index 1 for night,
			// after the same prefix rule as the forecast.
			if (weather.isDay()) {
				int statusIconId = appContext
						.getResources()
						.getIdentifier(
								"drawable/" + resPrefix
										+ weatherMap.getString(0), null,
								appContext.getPackageName());
				statusIcon.setImageResource(statusIconId);
			} else {
				int statusIconId = appContext
						.getResources()
						.getIdentifier(
								"drawable/" + resPrefix
										+ weatherMap.getString(1), null,
								appContext.getPackageName());
				statusIcon.setImageResource(statusIconId);
			}
			// Index 2 of the class array holds comma-separated drawable names; one of the matching
			// drawables is chosen at random on each redraw, so the picture can change between
			// updates with the same weather.
			String[] drawableNames = weatherClasses.getString(2).split(",");
			ArrayList<Integer> resIds = getIconResIds(drawableNames);
			// An empty list makes nextInt throw, which the outer catch turns into a null view for
			// this update.
			descriptionImg.setImageResource(resIds.get(new Random()
					.nextInt(resIds.size())));
			// The colour filter is applied only with the dark layout; light layouts show the
			// drawable unchanged.
			if (!lightColors) {
				descriptionImg.setColorFilter(ColorFilters
						.getColorFilter(-203.0F));
			}
			weatherClasses.recycle();
			weatherMap.recycle();
			return widgetView;
		} catch (Exception e) {
			Log.e("mobinet.GrumpyService",
					"Error while updating widget." + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds "Day. H:MM" from the current local time and a "days" string array, appending AM or PM
	 * when the setting is 12; any other setting value gives 24-hour time. Example in 12-hour mode
	 * on a Tuesday at 14:05: HOUR is 2 and minutes are 5, so the text is the third array entry,
	 * then ". 2:05PM".
	 */
	private String formatTimestamp() {
		int formatMode = SettingsStore.getInstance(appContext)
				.getTimestampFormat();
		String result;

		final Calendar c = Calendar.getInstance();
		int hours;
		if (formatMode == 12) {
			hours = c.get(Calendar.HOUR);
			// Calendar.HOUR is 0 at noon and midnight
			if (hours == 0) {
				hours = 12;
			}
		} else {
			hours = c.get(Calendar.HOUR_OF_DAY);
		}
		int minutes = c.get(Calendar.MINUTE);
		int weekday = c.get(Calendar.DAY_OF_WEEK);

		TypedArray daysOfWeek = getResources().obtainTypedArray(
				appContext.getResources().getIdentifier("array/days", null,
						appContext.getPackageName()));
		// DAY_OF_WEEK counts Sunday as 1, so the array is indexed from 0 with Sunday first.
		String strDayOfWeek = daysOfWeek.getString(weekday - 1);
		daysOfWeek.recycle();

		// Minutes below 10 get a leading zero so 9:05 does not show as 9:5; hours are never
		// padded.
		if (minutes < 10) {
			result = strDayOfWeek + ". " + hours + ":0" + minutes;
		} else {
			result = strDayOfWeek + ". " + hours + ":" + minutes;
		}
		if (formatMode == 12) {
			int amPm = c.get(Calendar.AM_PM);
			if (amPm == Calendar.AM) {
				result += "AM";
			} else {
				result += "PM";
			}
		}

		return result;
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		return true;
	}

	/**
	 * Reports whether the network location provider is switched on, false if no LocationManager is
	 * available; it does not check for a fix.
	 */
	private boolean isNetworkLocationEnabled() {
		LocationManager locationManager = (LocationManager) appContext
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			return locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		return false;
	}

	/**
	 * Called when the widget is tapped or asked to switch; it first requests an update when no
	 * real weather is on screen, then advances the flipper to the other child. The switch happens
	 * only if the target bitmap exists, so with a missing bitmap the RemoteViews is sent with no
	 * change.
	 */
	public void flipWidgetView() {
		try {
			if (weather == null || weather.getWeatherId() > 1000) {
				requestUpdate();
			}
		} catch (Exception e) {
			// Silent fail if weather not updated yet
		}
		try {
			RemoteViews updateViews = new RemoteViews(
					appContext.getPackageName(), R.layout.grumpy_widget);
			// The RemoteViews carries only the showNext action, so the images already on the
			// widget stay and just the visible child changes; currentView tracks the flip because
			// the widget state is not read back.
			if (currentView.equals("forecast") && weatherBitmap != null) {
				updateViews.showNext(R.id.view_flipper);
				currentView = "weather";
			} else if (currentView.equals("weather") && forecastBitmap != null) {
				updateViews.showNext(R.id.view_flipper);
				currentView = "forecast";
			}
			ComponentName thisWidget = new ComponentName(this, Widget43.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
			manager.updateAppWidget(thisWidget, updateViews);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
