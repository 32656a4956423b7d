/*
 * Checks that leaving the main screen schedules a repeating daily alarm when keyNotify is true and
 * leaves none when it is false. It also checks that starting RemindService with the alarm's saved
 * intent posts a notification whose tap opens MainMenu. Preferences persist across both launches
 * in the one test, so the flag is changed between them.
 */
package valneria.service;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lib.valneria.MainMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Daily reminders: set or cleared by keyNotify when MainMenu is left; the notification opens the app. */
@RunWith(RobolectricTestRunner.class)
public class RemindServiceTest {

    @Rule
    public final Servers servers = new Servers();

    private static void openAndLeaveHome() {
        // Runs the whole lifecycle through destroy, so anything done on pause, stop or destroy has
        // run before the alarms are read.
        Robolectric.buildActivity(MainMenu.class).setup().pause().stop().destroy();
    }

    @Test
    public void leavingHomeSetsOrClearsReminderAndNotificationOpensApp() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        prefs().edit().putBoolean("keyNotify", true).commit();
        openAndLeaveHome();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The alarm's PendingIntent is unwrapped to the intent it would deliver, and that intent
        // starts the service directly.
        Intent remind = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(RemindService.class, remind).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainMenu.class.getName(), open.getComponent().getClassName());

        prefs().edit().putBoolean("keyNotify", false).commit();
        openAndLeaveHome();
        // With the flag off, leaving again must leave no alarm, including the one set earlier.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
