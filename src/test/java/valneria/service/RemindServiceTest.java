package valneria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.valneria.MainMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

import stubserver.CloudServer;

/** Daily reminders: set or cleared by keyNotify when MainMenu is left; the notification opens the app. */
@RunWith(RobolectricTestRunner.class)
public class RemindServiceTest {

    private CloudServer cloud;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void pastTutorial() throws Exception {
        cloud = CloudServer.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : cloud.urlSettings().entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.putInt("Pref_FirstUse", 1).commit();
    }

    @After
    public void stopServer() {
        cloud.stop();
    }

    private static void openAndLeaveHome() {
        Robolectric.buildActivity(MainMenu.class).setup().pause().stop().destroy();
    }

    @Test
    public void leavingHomeSetsOrClearsReminderAndNotificationOpensApp() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        prefs.edit().putBoolean("keyNotify", true).commit();
        openAndLeaveHome();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        Intent remind = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(RemindService.class, remind).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainMenu.class.getName(), open.getComponent().getClassName());

        prefs.edit().putBoolean("keyNotify", false).commit();
        openAndLeaveHome();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
