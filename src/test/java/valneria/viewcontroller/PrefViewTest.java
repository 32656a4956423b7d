/*
 * Robolectric tests that set values on the settings screen and check them where other code reads
 * them: AppConfig, the theme, the date helpers, another screen's colours and the window flags.
 * Values are set directly on the preferences. The back key then ends the screen with RESULT_OK,
 * and AppConfig.init reloads the stored values. The other tests check the upgrade gate on paid
 * themes, the session gate on cloud backup and the store link in the share mail.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import valneria.utils.DateUtils;
import valneria.utils.ThemeLib;

/** The settings screen: what it stores is what the other screens read. */
@RunWith(RobolectricTestRunner.class)
public class PrefViewTest {

    private static PrefView open() {
        // The screen is built without an intent.
        return Robolectric.buildActivity(PrefView.class).setup().get();
    }

    @Test
    public void chosenSettingsTakeEffectAfterReturning() {
        PrefView view = open();
        ((ListPreference) view.findPreference("keyBG")).setValue("2");
        ((ListPreference) view.findPreference("keyLang")).setValue("en");
        ((ListPreference) view.findPreference("keyStartDay")).setValue("5");
        ((ListPreference) view.findPreference("keyEndDay")).setValue("4");
        ((ListPreference) view.findPreference("keyWeekStart")).setValue("2");
        ((ListPreference) view.findPreference("keyAutoBackup")).setValue("14");
        ((EditTextPreference) view.findPreference("keyCurrency")).setText("NT$");
        ((EditTextPreference) view.findPreference("keyPWD")).setText("1234");
        ((CheckBoxPreference) view.findPreference("keyVibrate")).setChecked(false);
        ((CheckBoxPreference) view.findPreference("keyHideBalance")).setChecked(true);
        ((CheckBoxPreference) view.findPreference("keyFullScreen")).setChecked(true);
        ((CheckBoxPreference) view.findPreference("keyNotify")).setChecked(true);

        // The back key sets RESULT_OK rather than leaving the result cancelled.
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

        // AppConfig is reloaded so the static fields below reflect what was stored.
        AppConfig.init(view);
        assertEquals(2, new ThemeLib(view).getThemeIndex());
        AccView accounts = Robolectric.buildActivity(AccView.class).setup().get();
        // Theme 2 sets the account list's header colour and the total's text colour, which differs
        // from the default text colour.
        assertEquals(0xFFA5D6A7, ((ColorDrawable) accounts.findViewById(R.id.listHeader).getBackground()).getColor());
        assertEquals(accounts.getColor(R.color.text_color2),
                ((TextView) accounts.findViewById(R.id.totalAcc)).getCurrentTextColor());
        assertNotEquals(accounts.getColor(R.color.text_color), accounts.getColor(R.color.text_color2));
        assertEquals("en", AppConfig.language);
        // The month dates end on the chosen start day 5 and end day 4.
        assertTrue(DateUtils.getMonthDate(view, 2).endsWith("/05"));
        assertTrue(DateUtils.getMonthDate(view, 3).endsWith("/04"));
        Calendar weekStart = Calendar.getInstance();
        // getWeekDate returns a date with slashes, and swapping in dashes lets
        // java.sql.Date.valueOf parse it as yyyy-mm-dd.
        weekStart.setTime(java.sql.Date.valueOf(DateUtils.getWeekDate(2).replace('/', '-')));
        // Week start "2" makes the week begin on Monday.
        assertEquals(Calendar.MONDAY, weekStart.get(Calendar.DAY_OF_WEEK));
        assertEquals("14", AppConfig.backupDays);
        assertEquals("NT$", AppConfig.currencySymbol);
        assertEquals("1234", AppConfig.password);
        assertFalse(AppConfig.vibrateEnabled);
        assertTrue(AppConfig.hideBalance);
        assertTrue(prefs().getBoolean("keyNotify", false));
        // A newly opened screen is checked for the full-screen window flag.
        int flags = open().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void paidThemesAndCloudBackupAreRefusedWithoutTheirGate() {
        PrefView view = open();
        ListPreference theme = (ListPreference) view.findPreference("keyBG");
        // Theme 7 is refused with the upgrade dialog, while theme 6 is allowed.
        assertFalse(view.onPreferenceChange(theme, "7"));
        assertEquals(view.getString(R.string.buyex_title),
                shadowOf(dialog()).getTitle().toString());
        assertTrue(view.onPreferenceChange(theme, "6"));

        ListPreference cloudBackup = (ListPreference) view.findPreference("keyAutoBackupDB");
        // Cloud backup is refused without a session, and the logout entry stays disabled.
        assertFalse(view.onPreferenceChange(cloudBackup, "7"));
        assertFalse(view.findPreference("keyCWCloudLogout").isEnabled());
    }

    @Test
    public void shareMailCarriesAStoreLink() {
        PrefView view = open();
        view.onPreferenceTreeClick(view.getPreferenceScreen(), view.findPreference("keyEmail"));
        // The mail entry starts a chooser whose EXTRA_INTENT holds the mail, and the mail's data
        // must carry the store path.
        Intent mail = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString(), mail.getDataString().contains("/details?id="));
    }
}
