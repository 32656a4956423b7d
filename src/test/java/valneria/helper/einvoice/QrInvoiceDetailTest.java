package valneria.helper.einvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.EInvoiceTestSupport.assertStarted;
import static stubserver.EInvoiceTestSupport.idle;
import static stubserver.EInvoiceTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.EInvoiceServer;
import stubserver.EInvoiceTestSupport;
import valneria.helper.cloud.CloudSession;
import valneria.viewcontroller.ExpenseManagerController;

/** Job: an invoice's QR code scanned in the record editor gets its items from the platform and is uploaded raw. */
@RunWith(RobolectricTestRunner.class)
public class QrInvoiceDetailTest {

    /** Left QR code of invoice AB12345678 of 2024/03/05 (ROC 1130305), random 1234, untaxed 57, total 60. */
    static final String QR = "AB12345678" + "1130305" + "1234" + "00000039" + "0000003C" + "00000000" + "12345678"
            + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:1:1:1:紅茶:2:30";

    private EInvoiceServer server;

    @Before
    public void setUp() {
        server = EInvoiceTestSupport.startServer();
        CloudSession.saveCredentials(RuntimeEnvironment.getApplication(), "TOKEN1", "user1");
        // A barcode scanner app is installed.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    @After
    public void tearDown() {
        EInvoiceTestSupport.stopServers(server);
    }

    /** MainMenu's invoice button opens the record editor, which starts the scanner; the scan's text comes back. */
    static Activity scan(String qr) {
        MainMenu main = EInvoiceTestSupport.startMain();
        main.findViewById(R.id.mBtnInvoiceGroup).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertStarted(ExpenseManagerController.class, 1001, editor);
        Activity screen = Robolectric.buildActivity(ExpenseManagerController.class, editor.intent).setup().get();
        idle();
        Intent scanIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
        shadowOf(screen).receiveResult(scanIntent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", qr).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
        return screen;
    }

    /** The shown expense page: the one whose invoice field the scan filled. */
    static View page(View v) {
        if (v.getId() == R.id.iInvoice && ((EditText) v).getText().length() > 0) return (View) v.getParent();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = page(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View page, int id) {
        View v = page;
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return ((EditText) v.findViewById(id)).getText().toString();
    }

    @Test
    public void scannedInvoiceGetsItsItemsAndIsUploaded() {
        server.putInvoice(null, "AB12345678", "2024/03/05", "茶飲店", "12345678", "60")
                .randomNumber("1234").item("紅茶", "2", "30", "60");
        Activity screen = scan(QR);
        View page = page(screen.getWindow().getDecorView());
        assertEquals("60", text(page, R.id.iMoney));
        assertEquals("2024/03/05", text(page, R.id.iDate));

        waitFor("items", () -> text(page, R.id.iRemark).equals("紅茶x2=60,\n"));
        waitFor("upload", () -> server.rawUploads().size() == 1);
        Map<String, String> upload = server.rawUploads().get(0);
        assertEquals(QR, upload.get("raw"));
        assertEquals("TOKEN1", upload.get("access_token"));
    }

    @Test
    public void unknownInvoiceKeepsTheCodesItemsAndABadCodeIsRefused() {
        Activity screen = scan(QR);
        View page = page(screen.getWindow().getDecorView());
        waitFor("query", () -> server.requestLog().contains("POST /PB2CAPIVAN/invapp/InvApp qryInvDetail"));
        idle();
        assertEquals("紅茶x2=30", text(page, R.id.iRemark));

        scan("not an invoice");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_scan_invoice_fail),
                ShadowToast.getTextOfLatestToast());
    }
}
