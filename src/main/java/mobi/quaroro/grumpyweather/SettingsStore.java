/*
 * Reads and writes app settings in the default SharedPreferences. A getter returns a fixed default
 * when its key is missing or the preferences cannot be obtained. Widget id, timestamp format,
 * update interval and app version are stored as strings and parsed back to int on read. Every
 * accessor first calls ensurePrefsLoaded, which fills the static prefs field lazily from the
 * instance's context.
 */
package mobi.quaroro.grumpyweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore {
	private Context context;
	
	/**
	 * This field is static and so shared by every instance, including ones built with the public
	 * constructor; whichever instance loads it first decides which context it came from.
	 */
	private static SharedPreferences prefs;
	
	/**
	 * Volatile so that the double-checked locking in getInstance never sees a partly constructed
	 * instance.
	 */
	private static volatile SettingsStore instance;
	
	public SettingsStore(Context c) {
		this.context = c;
	}
	
	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore c.
	 */
	public static SettingsStore getInstance(Context c) {
		if (instance == null) {
			synchronized (SettingsStore.class) {
				if (instance == null) {
					instance = new SettingsStore(c);
				}
			}
		}

		return instance;
	}
	
	public void markFirstLaunch() {
		if (ensurePrefsLoaded()) {
			// commit writes synchronously; its success result is ignored.
			prefs.edit().putBoolean("first_launch", true).commit();
		}
	}
	
	public void setWidgetId(int id) {
		if (ensurePrefsLoaded()) {
			// The id is stored as a string, and getWidgetId parses it back.
			prefs.edit().putString("appwidget_id", "" + id).commit();
		}		
	}
	
	public void setMetricUnits(boolean b) {
		if (ensurePrefsLoaded()) {
			prefs.edit().putBoolean("metric_units", b).commit();
		}
	}
	
	public void setTimestampFormat(int f) {
		if (ensurePrefsLoaded()) {
			prefs.edit().putString("timestamp_format", "" + f).commit();
		}
	}
	
	public boolean isFirstLaunch() {
		boolean res = false;
		
		if (ensurePrefsLoaded()) {
			res = prefs.getBoolean("first_launch", false);
		}
		
		return res;
	}
	
	public int getWidgetId() {
		int res = 0;
		
		if (ensurePrefsLoaded()) {
			// A stored value that is not a number makes parseInt throw NumberFormatException to
			// the caller.
			res = Integer.parseInt(prefs.getString("appwidget_id", "0"));
		}
		
		return res;
	}
	
	public void setAppVersion(int version) {
		if (ensurePrefsLoaded()) {
			prefs.edit().putString("app_version", "" + version).commit();
		}		
	}
	
	public boolean isLocationAutomatic() {
		boolean res = true;
		
		if (ensurePrefsLoaded()) {
			res = prefs.getBoolean("location_automatic", true);
		}
		
		return res;		
	}
	
	public String getCustomLocation() {
		String res = "";
		
		if (ensurePrefsLoaded()) {
			res = prefs.getString("custom_location", "");
		}
		
		return res;		
	}
	
	public int getUpdateInterval() {
		// This value is used only if the preferences cannot be loaded; a missing key yields the
		// same 120 through the string default.
		int res = 120;
		
		if (ensurePrefsLoaded()) {
			res = Integer.parseInt(prefs.getString("update_interval", "120"));
		}
		
		return res;		
	}
	
	public boolean isUpdateOnUnlock() {
		boolean res = true;
		
		if (ensurePrefsLoaded()) {
			res = prefs.getBoolean("update_on_unlock", false);
		}
		
		return res;		
	}
	
	public String getCustomIcons() {
		String res = "none";
		
		if (ensurePrefsLoaded()) {
			res = prefs.getString("custom_icons", "none");
		}
		
		return res;		
	}
	
	public boolean isLightColors() {
		boolean res = true;
		
		if (ensurePrefsLoaded()) {
			res = prefs.getBoolean("light_colors", true);
		}
		
		return res;
	}
	
	public boolean isMetricUnits() {
		boolean res = true;
		
		if (ensurePrefsLoaded()) {
			res = prefs.getBoolean("metric_units", true);
		}
		
		return res;		
	}
	
	public boolean isShowLocation() {
		boolean res = true;
		
		if (ensurePrefsLoaded()) {
			res = prefs.getBoolean("show_location", true);
		}
		
		return res;		
	}
	
	public boolean isShowTimestamp() {
		boolean res = true;
		
		if (ensurePrefsLoaded()) {
			res = prefs.getBoolean("show_timestamp", true);
		}
		
		return res;		
	}
	
	public int getTimestampFormat() {
		// The default format is 24; setTimestampFormat stores any int as text, and it is read back
		// here.
		int res = 24;
		
		if (ensurePrefsLoaded()) {
			res = Integer.parseInt(prefs.getString("timestamp_format", "24"));
		}
		
		return res;		
	}
	
	public int getAppVersion() {
		int res = 0;
		
		if (ensurePrefsLoaded()) {
			res = Integer.parseInt(prefs.getString("app_version", "0"));
		}
		
		return res;		
	}
	
	/**
	 * Returns false only when getDefaultSharedPreferences throws; the getters then return their
	 * preset values and the setters write nothing. Once prefs is set, it is never reloaded.
	 */
	public boolean ensurePrefsLoaded() {
		boolean res = true;
		
		try {
			if (prefs == null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			}
			
		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		}
		
		return res;
	}
}
