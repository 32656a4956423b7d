package com.lib.valneria;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valneria.viewcontroller.RecView;
import valneria.viewcontroller.adapter.SummaryAdapter;

/**
 * Home-screen widget: the app name, today's date and today's expense and income. Tapping it
 * opens the record list (RecView) with no extras, the path RecView keeps for the widget.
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
        // Today's figures as the home page's summary shows them (expense, then income).
        AppConfig.init(context);
        View today = new SummaryAdapter(context).getView(0, null, null);
        views.setTextViewText(android.R.id.text2,
                new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()) + "  "
                        + ((TextView) today.findViewById(R.id.fIn)).getText() + "  "
                        + ((TextView) today.findViewById(R.id.fSum)).getText());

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
