/*
 * Checks the password lock that MainMenu, and RecView when opened from the widget, start for
 * result with request code 9001. Setup stores password 1234 together with preferences that skip
 * the first-start steps, so the lock is the first thing home starts. openHomeAndLock builds home,
 * takes the recorded intent, pauses home and builds the lock from it. enter types a password and
 * clicks, and once the lock finishes it hands the result to home and resumes home. Robolectric
 * does not deliver results between activities, so enter does that itself.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Password lock (EmptyView) in front of the home page and the widget's record list. */
@RunWith(RobolectricTestRunner.class)
public class EmptyViewTest {

    @Rule
    public final Servers servers = new Servers();
    private ActivityController<MainMenu> home;
    /**
     * Both controllers are kept so enter can drive the lock and then return its result to home.
     */
    private ActivityController<EmptyView> lock;

    @Before
    public void passwordSet() {
        // past the first start (guide, language, one-time password resets)
        prefs().edit().putString("keyPWD", "1234").putString("keyLang", "zh-TW").putBoolean("KEY_HOME_NAVIGATION", false)
                .putInt("Pref_clean_passwd", 1).putInt("Pref_clean_passwd_en", 1).commit();
    }

    /** Starts the home page, which must open the lock screen first, and opens that lock screen. */
    private EmptyView openHomeAndLock() {
        home = Robolectric.buildActivity(MainMenu.class).setup();
        // idle runs posted work, so home's start of the lock is recorded before it is read.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        assertStarted(EmptyView.class, 9001, started);
        // Home is paused and stopped as it would be once the lock covers it.
        home.pause().stop();
        lock = Robolectric.buildActivity(EmptyView.class, started.intent).setup();
        return lock.get();
    }

    /** Types text, presses OK or cancel, hands the result to the home page and brings it back. */
    private void enter(String text, int button) {
        EmptyView view = lock.get();
        ((EditText) view.findViewById(R.id.iPass)).setText(text);
        click(view, button);
        // Only a lock that finishes has a result to hand on; a wrong password leaves it open.
        if (view.isFinishing()) {
            shadowOf(home.get()).receiveResult(view.getIntent(), shadowOf(view).getResultCode(),
                    shadowOf(view).getResultIntent());
            // restart().resume() brings home to the front, where it acts on the result it was
            // given.
            home.restart().resume();
        }
    }

    @Test
    public void homePageOpensLockScreenAndRightPasswordLetsIn() {
        openHomeAndLock();
        enter("1234", R.id.mPassOK);
        assertEquals(Activity.RESULT_OK, shadowOf(lock.get()).getResultCode());
        assertFalse(home.get().isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        EmptyView view = openHomeAndLock();
        enter("4321", R.id.mPassOK);
        assertFalse(view.isFinishing());
        // The field is cleared for another try.
        assertEquals("", ((EditText) view.findViewById(R.id.iPass)).getText().toString());
        assertEquals(view.getString(R.string.empty_pwd), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelLeavesTheApp() {
        openHomeAndLock();
        enter("", R.id.mPassCancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock.get()).getResultCode());
        // RESULT_CANCELED makes home finish, so the app closes.
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void deviceIdResetClearsPasswordAndKeepsHomeOpen() {
        // The permission is granted so the device id can be read.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        openHomeAndLock();
        // 643809 is the last six digits of the device id 356938035643809. Entered as the password
        // it is accepted and resets keyPWD to "".
        enter("643809", R.id.mPassOK);
        assertEquals("", prefs().getString("keyPWD", null));
        assertEquals(Activity.RESULT_OK, shadowOf(lock.get()).getResultCode());
        assertFalse(home.get().isFinishing());
    }

    @Test
    public void widgetRecordListOpensLockScreenFirst() {
        Intent widgetTap = new Intent(app(), RecView.class);
        RecView list = Robolectric.buildActivity(RecView.class, widgetTap).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertStarted(EmptyView.class, 9001, started);
        // Let in, the list is themed as when it opens without the lock.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Comparing constant states checks that both backgrounds come from the same drawable
        // resource.
        assertEquals(app().getDrawable(R.drawable.header_bg).getConstantState(),
                list.findViewById(R.id.listHeader).getBackground().getConstantState());
    }
}
