/*
 * Makes a provider-wide updateAppWidget call reach every widget id Robolectric holds for that
 * provider, so the views the service sends land in the views the tests read.
 */
package mobi.quaroro.grumpyweather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host part, not the app's: Robolectric's widget manager ignores updates sent to a provider's
 * ComponentName. A launcher applies them to each of the provider's widgets, and so does this.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// With no widget placed, the id array is empty and nothing is drawn.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
