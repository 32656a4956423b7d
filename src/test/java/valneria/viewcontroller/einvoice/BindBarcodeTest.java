/*
 * Exercises binding a mobile barcode. MainMenu's btn_news opens EInvoiceViewController for result
 * 20001, the barcode and verify code are typed in, and btn_binder sends them to the e-invoice
 * server seeded in setUp. openBindScreen is also used by ApplyBarcodeTest. The tests wait until
 * the shown dialog is no longer a ProgressDialog before reading the answer. They then check
 * preferences, the toast or alert text, and whether the screen finished with RESULT_OK. The last
 * test covers the first-use dialog and the FAQ screen's section scrolling.
 */
package valneria.viewcontroller.einvoice;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import valneria.viewcontroller.Login;

/** Bind a mobile barcode, from MainMenu's e-invoice button through EInvoiceViewController. */
@RunWith(RobolectricTestRunner.class)
public class BindBarcodeTest {

    @Rule
    public final Servers servers = new Servers();

    @Before
    public void setUp() {
        // Seeds the pair the server accepts: barcode "/ABC1234" with verify code "SECRET".
        servers.einvoice.putCarrier("/ABC1234", "SECRET");
    }

    /** MainMenu's e-invoice button, not linked: the bind screen opens with request 20001. */
    static EInvoiceViewController openBindScreen() {
        MainMenu main = startMain();
        click(main, R.id.btn_news);
        // The screen is started for a result, so the intent comes from the for-result queue and is
        // checked against request code 20001.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertStarted(EInvoiceViewController.class, 20001, started);
        return Robolectric.buildActivity(EInvoiceViewController.class, started.intent).setup().get();
    }

    /**
     * Fills both fields and presses the bind button; passing "" leaves a field empty, which the
     * screen refuses before sending anything.
     */
    static void submit(Activity screen, String barcode, String verify) {
        ((EditText) screen.findViewById(R.id.edit_barcode)).setText(barcode);
        ((EditText) screen.findViewById(R.id.edit_verify)).setText(verify);
        screen.findViewById(R.id.btn_binder).performClick();
    }

    @Test
    public void goodPairIsSavedAndTheChosenAccountIsKept() {
        // Skips the first-use dialog, which otherwise opens with the screen, as the last test
        // shows.
        prefs().edit().putInt("Pref_FirstMobileBarcodeUse", 1).commit();
        EInvoiceViewController screen = openBindScreen();
        // Lower-case input is accepted, and the stored barcode is the upper-case "/ABC1234".
        submit(screen, "/abc1234", "SECRET");
        // Once the progress dialog is replaced, the account dialog is up and ok() confirms the
        // chosen account.
        waitFor("account dialog", () -> !(dialog() instanceof ProgressDialog));
        ok();

        assertEquals("/ABC1234", prefs().getString("keyMobileCode", ""));
        assertEquals("SECRET", prefs().getString("keyVerifyCode", ""));
        // A nonzero account id shows the chosen account was stored.
        assertNotEquals(0, prefs().getInt("keyEinvAccount", 0));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void badPairShowsThePlatformMessageAndEmptyFieldsAreRefused() {
        prefs().edit().putInt("Pref_FirstMobileBarcodeUse", 1).commit();
        EInvoiceViewController screen = openBindScreen();

        submit(screen, "", "SECRET");
        idle();
        assertEquals(screen.getString(R.string.einv_plz_barcode), ShadowToast.getTextOfLatestToast());
        submit(screen, "/ABC1234", "");
        idle();
        assertEquals(screen.getString(R.string.einv_plz_verify), ShadowToast.getTextOfLatestToast());
        // Both refusals happen before any request reaches the server, so its request log stays
        // empty.
        assertEquals(0, servers.einvoice.requestLog().size());

        submit(screen, "/ABC1234", "WRONG");
        waitFor("error alert", () -> !(dialog() instanceof ProgressDialog));
        // The alert fills einvoice_err_919 with the platform's error code 919 and its message
        // text.
        assertEquals(String.format(screen.getString(R.string.einvoice_err_919), 919, "載具號碼或驗證碼錯誤"),
                shadowOf(dialog()).getMessage().toString());
        // A refused pair stores nothing and keeps the screen open for another try.
        assertEquals("", prefs().getString("keyMobileCode", ""));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void firstUseOffersLoginAndFaqScrollsToItsSections() {
        EInvoiceViewController screen = openBindScreen();
        AlertDialog first = dialog();
        assertEquals(screen.getString(R.string.msg_first_mobile_barcode), shadowOf(first).getMessage().toString());
        // Confirming the first-use dialog starts Login for result 9002.
        ok(first);
        assertStarted(Login.class, 9002, shadowOf(screen).getNextStartedActivityForResult());

        screen.findViewById(R.id.btn_faq).performClick();
        Intent faq = shadowOf(screen).getNextStartedActivity();
        assertEquals(EInvoiceDescViewController.class.getName(), faq.getComponent().getClassName());
        EInvoiceDescViewController desc = Robolectric.buildActivity(EInvoiceDescViewController.class, faq).setup().get();
        ScrollView scroll = desc.findViewById(R.id.scrollview);
        desc.findViewById(R.id.btn_index3).performClick();
        // Runs two seconds of the main looper's posted work so the scroll to the third section
        // finishes before its position is read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The scroll must land on group3's top, and a positive offset shows it really moved.
        assertEquals(desc.findViewById(R.id.group3).getTop(), scroll.getScrollY());
        assertTrue(scroll.getScrollY() > 0);
    }
}
