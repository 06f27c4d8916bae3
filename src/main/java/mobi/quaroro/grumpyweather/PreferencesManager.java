/*
 * Reads and writes the app's settings in the default SharedPreferences through one lazily created
 * shared instance. Every accessor first calls preparePreferences, which loads the static
 * preferences object once; if that fails, getters return fixed fallbacks and setters do nothing.
 * Integer settings are stored as strings and parsed back on read. Writes use commit, which saves
 * synchronously before returning.
 */
package mobi.quaroro.grumpyweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {

    /**
     * Static, so every instance shares the one preferences object loaded by whichever instance
     * prepares first.
     */
    private static SharedPreferences preferences;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PreferencesManager instance = null;

    public static final int VERSION = 9;

    private static final String PREFS_FIRST_LAUNCH      = "first_launch";
    private static final String PREFS_APPWIDGETID       = "appwidget_id";
    private static final String PREFS_APP_VERSION       = "app_version";
    private static final String PREFS_AUTOLOCATION      = "location_automatic";
    private static final String PREFS_CUSTOM_LOCATION   = "custom_location";
    private static final String PREFS_CUSTOM_ICONS      = "custom_icons";
    private static final String PREFS_LIGHT_COLORS      = "light_colors";
    private static final String PREFS_METRIC_UNITS      = "metric_units";
    private static final String PREFS_SHOW_LOCATION     = "show_location";
    private static final String PREFS_UPDATE_INTERVAL = "update_interval";
    private static final String PREFS_UPDATE_ON_UNLOCK = "update_on_unlock";
    private static final String PREFS_SHOW_TIMESTAMP    = "show_timestamp";
    private static final String PREFS_TIMESTAMP_FORMAT  = "timestamp_format";

    private Context context;




    /**
     * The null test is repeated inside the lock so two threads that both saw null create only one
     * instance; the context of the first call is the one kept.
     */
    public static PreferencesManager getInstance(Context context) {

        if (instance == null) {
            synchronized (PreferencesManager.class){
                if (instance == null){
                    instance = new PreferencesManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * Public, so instances can also be built directly; they still share the static preferences.
     */
    public PreferencesManager(Context context) {
        this.context = context;

    }

    public void setFirstLaunch() {
        if (preparePreferences()) {
            preferences.edit().putBoolean(PREFS_FIRST_LAUNCH, true).commit();
        }
    }

    public boolean getFirstLaunch() {
        if (preparePreferences()) {
            return preferences.getBoolean(PREFS_FIRST_LAUNCH,false);
        }else {
            return false;
        }
    }

    public void setWidgetId(int id) {
        if (preparePreferences()) {
            // Stored as a string, so getWidgetId must parse it back; with nothing saved it reads
            // "0" and returns 0.
            preferences.edit().putString(PREFS_APPWIDGETID, "" + id).commit();
        }
    }

    public int getWidgetId() {
        if (preparePreferences()) {
            // Integer.parseInt throws NumberFormatException if the stored text is not a whole
            // number.
            return Integer.parseInt(preferences.getString(PREFS_APPWIDGETID, "0"));
        } else {
            return 0;
        }
    }



    public boolean getAutolocation() {
        if (preparePreferences()) {
            return preferences.getBoolean(PREFS_AUTOLOCATION,true);
        }else {
            return true;
        }
    }

    public String getCustomLocation() {
        if (preparePreferences()) {
            return preferences.getString(PREFS_CUSTOM_LOCATION,"");
        }else {
            return "";
        }
    }

    public int getUpdateInterval() {
        if (preparePreferences()) {
            // Kept as a string, such as "120" when nothing is saved, which parses to 120.
            String string = preferences.getString(PREFS_UPDATE_INTERVAL,"120");
            return Integer.parseInt(string);
        }else {
            return 120;
        }
    }

    public boolean getUpdateOnUnlock() {
        if (preparePreferences()) {
            return preferences.getBoolean(PREFS_UPDATE_ON_UNLOCK,false);
        }else {
            return true;
        }
    }

    public String getCustomIcons() {
        if (preparePreferences()) {
            return preferences.getString(PREFS_CUSTOM_ICONS, "none");
        }else{
            return "none";
        }
    }

    public boolean getLightColors() {
        if (preparePreferences()) {
            return preferences.getBoolean(PREFS_LIGHT_COLORS,true);
        }else {
            return true;
        }
    }

    public void setMetricUnits(boolean state) {
        if (preparePreferences()) {
            preferences.edit().putBoolean(PREFS_METRIC_UNITS, state).commit();
        }
    }

    public boolean getMetricUnits() {
        if (preparePreferences()) {
            return preferences.getBoolean(PREFS_METRIC_UNITS,true);
        }else {
            return true;
        }
    }


    public boolean getShowLocation() {
        if (preparePreferences()) {
            return preferences.getBoolean(PREFS_SHOW_LOCATION, true);
        }else{
            return true;
        }
    }

    public boolean getShowTimestamp() {
        if (preparePreferences()) {
            return preferences.getBoolean(PREFS_SHOW_TIMESTAMP, true);
        }else{
            return true;
        }
    }

    public void setTimestampFormat(int format) {
        if (preparePreferences()) {
            preferences.edit().putString(PREFS_TIMESTAMP_FORMAT, "" + format).commit();
        }
    }

    public int getTimestampFormat() {
        if (preparePreferences()) {
            // With nothing saved, "24" is parsed and 24 returned; setTimestampFormat writes the
            // same string form.
            return Integer.parseInt(preferences.getString(PREFS_TIMESTAMP_FORMAT, "24"));
        } else {
            return 24;
        }
    }

    public void setAppVersion(int version) {
        if (preparePreferences()) {
            preferences.edit().putString(PREFS_APP_VERSION, "" + version).commit();
        }
    }

    /**
     * Returns 0 both when no version was saved and when the preferences could not be loaded.
     */
    public int getAppVersion() {
        if (preparePreferences()) {
            return Integer.parseInt(preferences.getString(PREFS_APP_VERSION, "0"));
        } else {
            return 0;
        }
    }



    /**
     * Returns true once preferences is loaded, including on later calls that find it already set.
     * An exception while loading is printed and yields false, leaving preferences null so the next
     * call tries again.
     */
    public boolean preparePreferences() {
        try {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }



}
