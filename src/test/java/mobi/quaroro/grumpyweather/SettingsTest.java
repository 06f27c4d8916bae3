/*
 * Checks SettingsStore and PreferencesManager against the same default preferences: the value each
 * class gives when nothing is stored, and that numbers written through the setters are stored as
 * strings that both classes parse back.
 */
package mobi.quaroro.grumpyweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Both settings classes read and write the default SharedPreferences under the same keys. */
public class SettingsTest extends AppCase {

	@Test
	public void defaultsWhenNothingIsStored() {
		SettingsStore store = SettingsStore.getInstance(app);
		assertTrue(store.isLocationAutomatic());
		assertEquals("", store.getCustomLocation());
		assertEquals(120, store.getUpdateInterval());
		assertFalse(store.isUpdateOnUnlock());
		assertEquals("none", store.getCustomIcons());
		// These booleans default to true: light colours, metric units, showing the location and
		// showing the timestamp.
		assertTrue(store.isLightColors() && store.isMetricUnits() && store.isShowLocation() && store.isShowTimestamp());
		assertEquals(24, store.getTimestampFormat());
		assertEquals(0, store.getAppVersion());
		// isFirstLaunch stays false until markFirstLaunch runs, as the setters test shows.
		assertFalse(store.isFirstLaunch());

		PreferencesManager manager = PreferencesManager.getInstance(app);
		assertTrue(manager.getAutolocation() && manager.getLightColors() && manager.getMetricUnits());
		assertFalse(manager.getUpdateOnUnlock());
		assertEquals(120, manager.getUpdateInterval());
		assertEquals(24, manager.getTimestampFormat());
	}

	@Test
	public void settersPersistNumbersAsStrings() {
		SettingsStore store = SettingsStore.getInstance(app);
		store.setTimestampFormat(12);
		store.setWidgetId(42);
		store.setMetricUnits(false);
		store.markFirstLaunch();
		PreferencesManager.getInstance(app).setAppVersion(9);

		// Numbers are stored as strings, so a getString read works here, whereas getInt on the
		// same key would throw a ClassCastException.
		assertEquals("12", prefs().getString("timestamp_format", null));
		assertEquals("42", prefs().getString("appwidget_id", null));
		// The version is written through PreferencesManager and read through SettingsStore.
		assertEquals(9, store.getAppVersion());
		assertTrue(store.isFirstLaunch());
		PreferencesManager manager = PreferencesManager.getInstance(app);
		assertEquals(12, manager.getTimestampFormat());
		assertEquals(42, manager.getWidgetId());
		assertFalse(manager.getMetricUnits());
	}
}
