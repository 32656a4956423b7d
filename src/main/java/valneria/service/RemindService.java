/*
 * Keeps one daily alarm and turns each firing into a single notification. Scheduling and
 * cancelling both build their PendingIntent through remindIntent, with the same component, action
 * and request code 0, so cancel matches the alarm startRemind set. Calling startRemind again
 * replaces that alarm rather than adding a second one. The service keeps no state between starts.
 */
package valneria.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.util.Calendar;

/**
 * Daily reminder to keep the books. startRemind schedules an alarm for 21:00 every day that starts
 * this service with ACTION_REMIND; the service then posts a notification that opens MainMenu, and
 * stops. stopRemind cancels the alarm. A plain start (MainMenu starts it too) only stops again.
 */
public class RemindService extends Service {

    private static final String ACTION_REMIND = "valneria.service.RemindService.REMIND";
    private static final String CHANNEL_ID = "remind";
    private static final int NOTIFICATION_ID = 10010;
    private static final int REMIND_HOUR = 21;

    public static void startRemind(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, REMIND_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A trigger time already past would fire at once, so it moves to tomorrow; e.g. at 22:15
        // the first alarm lands at 21:00 the next day.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Inexact repeating lets the system shift each firing to batch alarms, so the reminder may
        // arrive somewhat after 21:00; RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, remindIntent(context));
    }

    public static void stopRemind(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(remindIntent(context));
        }
    }

    private static PendingIntent remindIntent(Context context) {
        Intent intent = new Intent(context, RemindService.class);
        intent.setAction(ACTION_REMIND);
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart) or any other action, such as a plain start, posts nothing.
        if (intent != null && ACTION_REMIND.equals(intent.getAction())) {
            notifyRemind();
        }
        // stopSelf(startId) stops only when this is the latest start, so an overlapping start is
        // not cut short; START_NOT_STICKY keeps the system from restarting the service after it is
        // killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void notifyRemind() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Intent open = new Intent(this, MainMenu.class);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings an open
        // MainMenu forward and drops the screens above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // Android 8 and later require a channel; creating the same channel id again has no effect,
        // so doing it on every reminder changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.remind_text))
                .setContentIntent(content)
                .setAutoCancel(true);
        // The fixed id makes a new reminder replace an unread one instead of stacking.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
