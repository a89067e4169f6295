/*
 * Hands each widget-list intent, which carries the username as its action and the widget ID as an
 * extra, to a new UrgentWidgetListProvider built on the application context.
 */
package com.belvolix.belvolix;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class UrgentWidgetService extends RemoteViewsService {
	private static final boolean LOCAL_LOGV = BuildConfig.DEBUG & false;
	private static final String TAG = "UrgentWidgetService";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		return new UrgentWidgetListProvider(this.getApplicationContext(),
				intent);
	}

}
