package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.CloudTestSupport.app;
import static stubserver.CloudTestSupport.click;
import static stubserver.CloudTestSupport.idle;
import static stubserver.CloudTestSupport.loginAs;
import static stubserver.CloudTestSupport.prefs;
import static stubserver.CloudTestSupport.startCloud;
import static stubserver.CloudTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.CloudServer;
import valneria.helper.MemberHelper;
import valneria.helper.cloud.CloudSession;

/** Log out from the settings. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        loginAs(cloud, "amy@mail.example", "secret");
        cloud.addSerial("amy@mail.example", "1", System.currentTimeMillis() / 1000 + 86400);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void logoutClearsTheSessionAndMemberData() {
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu main = controller.get();
        waitFor("VIP icons", () -> main.findViewById(R.id.icon_main_vip).getVisibility() == View.VISIBLE);
        assertEquals("amy", ((TextView) main.findViewById(R.id.text_member)).getText().toString());

        click(main, R.id.mBtnSettingGroup);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefView.class.getName(), settings.getComponent().getClassName());
        controller.pause().stop();
        PrefView pref = Robolectric.buildActivity(PrefView.class, settings).setup().get();
        pref.onPreferenceTreeClick(pref.getPreferenceScreen(), pref.findPreference("keyCWCloudLogout"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(CloudSession.isBoundToCloud(app()));
        assertFalse(CloudSession.isLoggedIn(app()));
        assertEquals("", prefs().getString("keyCWC_email", "x"));
        assertFalse(MemberHelper.isProActive(app()));
        assertFalse(pref.findPreference("keyCWCloudLogout").isEnabled());

        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, settings);
        controller.restart().resume();
        idle();
        assertEquals(main.getString(R.string.menu_login), ((TextView) main.findViewById(R.id.text_member)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.icon_main_vip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.icon_menu_vip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_date_vip).getVisibility());
    }
}
