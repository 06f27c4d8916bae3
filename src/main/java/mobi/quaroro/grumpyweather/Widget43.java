/*
 * Turns a widget update into a service start plus a click handler, and turns the tap broadcasts
 * that handler sends into a call on the running service instance.
 */
package mobi.quaroro.grumpyweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The home-screen widget. Each update starts GrumpyService, which draws both pages; a tap on the
 * widget comes back here and flips between them.
 */
public class Widget43 extends AppWidgetProvider {
	private static final String ACTION_FLIP = "mobi.quaroro.grumpyweather.FLIP";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, GrumpyService.class));

		// The explicit component and the custom action together mean the tap reaches only this
		// provider, and onReceive can tell it apart from system widget broadcasts.
		Intent flip = new Intent(context, Widget43.class).setAction(ACTION_FLIP);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.grumpy_widget);
		views.setOnClickPendingIntent(R.id.view_flipper,
				PendingIntent.getBroadcast(context, 0, flip, 0));
		// Every placed widget id gets the same views, which carry only the click handler.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_FLIP.equals(intent.getAction())) {
			GrumpyService.getInstance().flipWidgetView();
		} else {
			// All other broadcasts go to AppWidgetProvider, whose dispatch calls onUpdate for
			// update broadcasts.
			super.onReceive(context, intent);
		}
	}
}
