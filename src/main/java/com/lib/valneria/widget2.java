package com.lib.valneria;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valneria.viewcontroller.RecView;

/**
 * Home-screen widget: the app name and today's date. Tapping it opens the record list (RecView)
 * with no extras, the path RecView keeps for the widget.
 */
public class widget2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refresh(context);
    }

    /**
     * Refreshes every widget of this provider, then stops. The screens start it when they close.
     */
    public static class UpdateService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            refresh(this);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private static void refresh(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget2);
        views.setTextViewText(android.R.id.text1, context.getString(R.string.app_name));
        views.setTextViewText(android.R.id.text2,
                new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()));

        Intent open = new Intent(context, RecView.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(android.R.id.widget_frame, pending);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, widget2.class));
            if (ids != null && ids.length > 0) {
                manager.updateAppWidget(ids, views);
            }
        }
    }
}
