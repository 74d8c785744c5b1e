/*
 * Fills each home-screen widget instance with two buttons that launch SplashActivity in a fresh
 * task, one carrying an SOS extra and the other a check-in extra. Each button gets its own
 * PendingIntent so both actions stay distinct, and a launch failure while building the views is
 * reported with a toast.
 */
package com.calderel.sicuropeople.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calderel.sicuropeople.R;
import com.calderel.sicuropeople.SplashActivity;

public class MyWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every widget instance receives the same layout and button intents.
        for (int appWidgetId : appWidgetIds) {
            try {
                Intent sosIntent = new Intent(Intent.ACTION_MAIN);
                sosIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                sosIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // CLEAR_TASK together with NEW_TASK discards any existing task of the app so
                // SplashActivity starts at the root.
                sosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                sosIntent.setComponent(new ComponentName(context.getPackageName(), SplashActivity.class.getName()));
                sosIntent.putExtra("com.calderel.sicuropeople.extra.SOS", true);
                // PendingIntents whose intents differ only in extras count as the same; distinct
                // request codes 1 and 2 keep SOS and check-in separate under FLAG_UPDATE_CURRENT.
                PendingIntent sosPendingIntent = PendingIntent.getActivity(context, 1, sosIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent checkInIntent = new Intent(Intent.ACTION_MAIN);
                checkInIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                checkInIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                checkInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                checkInIntent.setComponent(new ComponentName(context.getPackageName(), SplashActivity.class.getName()));
                checkInIntent.putExtra("com.calderel.sicuropeople.extra.CHECK_IN", true);
                PendingIntent checkInPendingIntent = PendingIntent.getActivity(context, 2, checkInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_provider_layout);
                rv.setOnClickPendingIntent(R.id.btn_sos, sosPendingIntent);
                rv.setOnClickPendingIntent(R.id.btn_check_in, checkInPendingIntent);
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(context.getApplicationContext(), R.string.widget_error_loading_app, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
