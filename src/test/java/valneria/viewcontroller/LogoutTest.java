/*
 * Robolectric test that logs out from the settings screen and checks that the session, the member
 * data and the home screen's VIP marks are gone. A pro serial for the logged-in user makes
 * MainMenu show the VIP icon first, so its later disappearance shows the logout took effect.
 * MainMenu is kept in an ActivityController so it can be stopped while settings are in front and
 * restarted afterwards, as when returning from another screen.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import valneria.helper.MemberHelper;
import valneria.helper.cloud.CloudSession;

/** Log out from the settings. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public final Servers servers = new Servers();

    @Test
    public void logoutClearsTheSessionAndMemberData() throws Exception {
        loginAs(servers.cloud, "amy@mail.example", "secret");
        // The serial expires one day (86400 seconds) from now, so the member counts as pro
        // throughout the test.
        servers.cloud.addSerial("amy@mail.example", "1", System.currentTimeMillis() / 1000 + 86400);
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu main = controller.get();
        waitFor("VIP icons", () -> main.findViewById(R.id.icon_main_vip).getVisibility() == View.VISIBLE);
        assertEquals("amy", ((TextView) main.findViewById(R.id.text_member)).getText().toString());

        click(main, R.id.mBtnSettingGroup);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefView.class.getName(), settings.getComponent().getClassName());
        // MainMenu is stopped as if covered by the settings screen, so the later restart runs its
        // resume path again.
        controller.pause().stop();
        PrefView pref = Robolectric.buildActivity(PrefView.class, settings).setup().get();
        // The change is accepted here because a session exists, and the second test in
        // PrefViewTest shows it refused without one.
        assertTrue(pref.onPreferenceChange(pref.findPreference("keyAutoBackupDB"), "7")); // cloud auto-backup needs the session
        pref.onPreferenceTreeClick(pref.getPreferenceScreen(), pref.findPreference("keyCWCloudLogout"));
        AlertDialog ask = dialog();
        // Logout asks first, and nothing is cleared until OK is pressed.
        ok(ask);

        assertFalse(CloudSession.isBoundToCloud(app()));
        assertFalse(CloudSession.isLoggedIn(app()));
        // The default "x" would come back if the key were missing, so an empty result shows the
        // email was stored as empty.
        assertEquals("", prefs().getString("keyCWC_email", "x"));
        assertFalse(MemberHelper.isProActive(app()));
        assertFalse(pref.findPreference("keyCWCloudLogout").isEnabled());

        // The settings result is delivered before the restart and resume, and idle then lets
        // pending work run before the checks.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, settings);
        controller.restart().resume();
        idle();
        assertEquals(main.getString(R.string.menu_login), ((TextView) main.findViewById(R.id.text_member)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.icon_main_vip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.icon_menu_vip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_date_vip).getVisibility());
    }
}
