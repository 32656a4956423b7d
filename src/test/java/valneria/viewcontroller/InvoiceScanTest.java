package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.viewcontroller.RecordScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.EInvoiceServer;
import valneria.helper.einvoice.InvoiceQrCode;

@RunWith(RobolectricTestRunner.class)
public class InvoiceScanTest {

    // Invoice AB12345678 of 113/03/15 (ROC), random 1234, sales 0x64 = 100, total 0x69 = 105,
    // buyer 00000000, seller 12345678, 24 characters of encryption; then the item part.
    private static final String HEADER = "AB12345678" + "1130315" + "1234" + "00000064" + "00000069"
            + "00000000" + "12345678" + "ABCDEFGHIJKLMNOPQRSTUVWX";
    private static final String CODE = HEADER + ":**********:1:1:1:茶:2:60";

    private EInvoiceServer server;

    @Before
    public void setUp() throws Exception {
        server = EInvoiceServer.start(0);
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (Map.Entry<String, String> e : server.urlSettings().entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.commit();
        AppConfig.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void parsesWellFormedShortAndMarkedCodes() {
        InvoiceQrCode code = new InvoiceQrCode(CODE);
        assertEquals("AB12345678", code.invoiceNumber);
        assertEquals("2024/03/15", code.invoiceDate);
        assertEquals("11304", code.invoiceTerm);
        assertEquals("1234", code.randomNumber);
        assertEquals("105", code.totalAmount);
        assertEquals("12345678", code.sellerId);
        assertEquals("茶", code.productDetails);
        assertEquals("2", code.productName);
        assertEquals("60", code.productQuantity);

        // A byte order mark in front is dropped without losing the header's last field.
        assertEquals("12345678", new InvoiceQrCode("\uFEFF" + CODE).sellerId);
        // An item part that stops after the name leaves quantity and price empty.
        InvoiceQrCode nameOnly = new InvoiceQrCode(HEADER + ":**********:1:1:1:茶");
        assertEquals("AB12345678", nameOnly.invoiceNumber);
        assertEquals("", nameOnly.productName);
        // Too short for the header: no invoice number, which callers take as unreadable.
        assertNull(new InvoiceQrCode("AB1234567811303").invoiceNumber);
    }

    private ExpenseManagerController scanFromHomePage(String contents) {
        // The scanner app, as the barcode integration looks for it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), info);

        // MainFragment.openQrScanner: the expense page starts the scan by itself.
        Bundle extras = new Bundle();
        extras.putInt("modeType", 1);
        extras.putBoolean("modeQRCodeScan", true);
        ExpenseManagerController activity = start(extras);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        idle();
        return activity;
    }

    @Test
    public void scannedCodeFillsFormAndDetailsComeFromPlatform() throws Exception {
        server.putInvoice(null, "AB12345678", "2024/03/15", "Shop", "12345678", "105")
                .randomNumber("1234").item("茶葉蛋", "2", "10", "20").item("便當", "1", "85", "85");
        ExpenseManagerController activity = scanFromHomePage(CODE);
        Fragment expense = page(activity, 1);

        assertEquals("105", text(expense, R.id.iMoney));
        assertEquals("2024/03/15", text(expense, R.id.iDate));
        assertEquals("AB12345678", text(expense, R.id.iInvoice));

        for (int i = 0; i < 100 && !text(expense, R.id.iRemark).startsWith("茶葉蛋"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("茶葉蛋x2=20,\n便當x1=85,\n", text(expense, R.id.iRemark));

        click(expense, R.id.btnSave_in);
        assertEquals("AB12345678,1234", query("select i_invoice from rec_table where i_money='105'"));
        assertTrue(query("select i_rev4 from rec_table where i_money='105'").contains("便當"));
    }

    @Test
    public void unreadableCodeIsRefusedWithMessage() {
        ExpenseManagerController activity = scanFromHomePage("AB1234");
        assertEquals(activity.getString(R.string.msg_scan_invoice_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(page(activity, 1), R.id.iMoney));
    }

    private static String text(Fragment page, int id) {
        return ((EditText) page.getView().findViewById(id)).getText().toString();
    }
}
