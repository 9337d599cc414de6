/*
 * Receives widget broadcasts and stores each intent's data string as the click type. On update it
 * starts UpdateTimetableWidgetService with the ids of every TimetableWidget instance, plus that
 * click type with its slashes removed.
 */
package com.dorlevik.londonbus.livewidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class TimetableWidget extends AppWidgetProvider {
    /**
     * Set in onReceive before super.onReceive dispatches to onUpdate, so the update sees the click
     * that came with the same broadcast.
     */
    private String clickType = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ComponentName timetableWidget = new ComponentName(context, TimetableWidget.class);
        // Every instance of this provider is updated, not only the ids passed in.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(timetableWidget);

        Intent intent = new Intent(context.getApplicationContext(), UpdateTimetableWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

        if (clickType != null) {
            // The service builds click data by appending the constant to an empty Uri as a path,
            // which adds a leading slash; removing slashes leaves only the constant.
            intent.putExtra(UpdateTimetableWidgetService.CLICK_TYPE, clickType.replace("/", ""));
        }

        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every broadcast, so a later broadcast with no data resets clickType to null.
        clickType = intent.getDataString();

        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }
}
