package valneria.viewcontroller.einvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.EInvoiceTestSupport.assertStarted;
import static stubserver.EInvoiceTestSupport.idle;
import static stubserver.EInvoiceTestSupport.prefs;
import static stubserver.EInvoiceTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lib.valneria.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.EInvoiceServer;
import stubserver.EInvoiceTestSupport;
import valneria.viewcontroller.Login;

/** Job: bind a mobile barcode, from MainMenu's e-invoice button through EInvoiceViewController. */
@RunWith(RobolectricTestRunner.class)
public class BindBarcodeTest {

    private EInvoiceServer server;

    @Before
    public void setUp() {
        server = EInvoiceTestSupport.startServer();
        server.putCarrier("/ABC1234", "SECRET");
    }

    @After
    public void tearDown() {
        EInvoiceTestSupport.stopServers(server);
    }

    /** MainMenu's e-invoice button, not linked: the bind screen opens with request 20001. */
    static EInvoiceViewController openBindScreen() {
        ShadowActivity.IntentForResult started = EInvoiceTestSupport.clickEInvoice(EInvoiceTestSupport.startMain());
        assertStarted(EInvoiceViewController.class, 20001, started);
        return Robolectric.buildActivity(EInvoiceViewController.class, started.intent).setup().get();
    }

    static void submit(Activity screen, String barcode, String verify) {
        ((EditText) screen.findViewById(R.id.edit_barcode)).setText(barcode);
        ((EditText) screen.findViewById(R.id.edit_verify)).setText(verify);
        screen.findViewById(R.id.btn_binder).performClick();
    }

    @Test
    public void goodPairIsSavedAndTheChosenAccountIsKept() {
        prefs().edit().putInt("Pref_FirstMobileBarcodeUse", 1).commit();
        EInvoiceViewController screen = openBindScreen();
        submit(screen, "/abc1234", "SECRET");
        waitFor("account dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("/ABC1234", prefs().getString("keyMobileCode", ""));
        assertEquals("SECRET", prefs().getString("keyVerifyCode", ""));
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
        assertEquals(0, server.requestLog().size());

        submit(screen, "/ABC1234", "WRONG");
        waitFor("error alert", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(String.format(screen.getString(R.string.einvoice_err_919), 919, "載具號碼或驗證碼錯誤"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", prefs().getString("keyMobileCode", ""));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void firstUseOffersLoginAndFaqScrollsToItsSections() {
        EInvoiceViewController screen = openBindScreen();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.msg_first_mobile_barcode), shadowOf(first).getMessage().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertStarted(Login.class, 9002, shadowOf(screen).getNextStartedActivityForResult());

        screen.findViewById(R.id.btn_faq).performClick();
        Intent faq = shadowOf(screen).getNextStartedActivity();
        assertEquals(EInvoiceDescViewController.class.getName(), faq.getComponent().getClassName());
        EInvoiceDescViewController desc = Robolectric.buildActivity(EInvoiceDescViewController.class, faq).setup().get();
        ScrollView scroll = desc.findViewById(R.id.scrollview);
        desc.findViewById(R.id.btn_index3).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(desc.findViewById(R.id.group3).getTop(), scroll.getScrollY());
        assertTrue(scroll.getScrollY() > 0);
    }
}
