/*
 * Checks how an invoice's QR code is parsed and what a scan started from the home page does.
 * MainMenu's invoice button opens the record editor (request code 1001), which starts the zxing
 * SCAN intent by itself. The test returns the QR text as the scanner's result, and the editor
 * fills amount, date and invoice number. The item lines come from the e-invoice platform when it
 * knows the invoice, and otherwise from the code's own item part. With credentials saved, the raw
 * code is uploaded along with the access token. Saving stores the invoice number with its random
 * number and the item details.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.EInvoiceServer;
import valneria.helper.cloud.CloudSession;
import valneria.helper.einvoice.InvoiceQrCode;

/**
 * An invoice's QR code scanned from the home page fills the record editor; its items come from the e-invoice
 * platform (InvoiceQrCode.queryDetail) and the raw code is uploaded to the app's host.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceScanTest {
    @Rule
    public final Servers servers = new Servers();

    // Invoice AB12345678 of 113/03/15 (ROC), random 1234, sales 0x64 = 100, total 0x69 = 105,
    // buyer 00000000, seller 12345678, 24 characters of encryption; then the item part.
    private static final String HEADER = "AB12345678" + "1130315" + "1234" + "00000064" + "00000069"
            + "00000000" + "12345678" + "ABCDEFGHIJKLMNOPQRSTUVWX";
    /**
     * After the header and the ":**********:" part comes one item: name 茶, quantity 2, amount 60.
     */
    private static final String CODE = HEADER + ":**********:1:1:1:茶:2:60";

    @Test
    public void parsesWellFormedShortAndMarkedCodes() {
        InvoiceQrCode code = new InvoiceQrCode(CODE);
        assertEquals("AB12345678", code.invoiceNumber);
        // ROC year 113 + 1911 = 2024.
        assertEquals("2024/03/15", code.invoiceDate);
        // A March date gives the term labeled by its even month, 04.
        assertEquals("11304", code.invoiceTerm);
        assertEquals("1234", code.randomNumber);
        // The total is the second amount field, 105, not the sales amount 100.
        assertEquals("105", code.totalAmount);
        assertEquals("12345678", code.sellerId);
        assertEquals("茶", code.itemName);
        assertEquals("2", code.itemQuantity);
        assertEquals("60", code.itemAmount);

        // A byte order mark in front is dropped without losing the header's last field.
        assertEquals("12345678", new InvoiceQrCode("\uFEFF" + CODE).sellerId);
        // An item part that stops after the name leaves quantity and price empty.
        InvoiceQrCode nameOnly = new InvoiceQrCode(HEADER + ":**********:1:1:1:茶");
        assertEquals("AB12345678", nameOnly.invoiceNumber);
        assertEquals("", nameOnly.itemQuantity);
        // Too short for the header: no invoice number, which callers take as unreadable.
        assertNull(new InvoiceQrCode("AB1234567811303").invoiceNumber);
    }

    /** MainMenu's invoice button opens the record editor, which starts the scanner; the scan's text comes back. */
    private static Fragment scan(String qr) {
        // Registering an activity for the SCAN intent lets it resolve, so the editor can start the
        // scanner.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        MainMenu main = startMain();
        main.findViewById(R.id.mBtnInvoiceGroup).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertStarted(ExpenseManagerController.class, 1001, editor);
        ExpenseManagerController screen = Robolectric.buildActivity(ExpenseManagerController.class, editor.intent).setup().get();
        idle();
        // After idle, the editor's own start of the scanner is the next activity started for
        // result.
        Intent scanIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
        // The result carries SCAN_RESULT and SCAN_RESULT_FORMAT, as the zxing scanner returns
        // them.
        shadowOf(screen).receiveResult(scanIntent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", qr).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
        return page(screen, 1);
    }

    @Test
    public void scannedCodeFillsTheFormGetsItsItemsAndIsUploaded() {
        // Saved credentials make the upload carry TOKEN1 as access_token.
        CloudSession.saveCredentials(app(), "TOKEN1", "user1");
        EInvoiceServer platform = servers.einvoice;
        // The platform knows this invoice with two items, which replace the code's single 茶 item.
        platform.putInvoice(null, "AB12345678", "2024/03/15", "Shop", "12345678", "105")
                .randomNumber("1234").item("茶葉蛋", "2", "10", "20").item("便當", "1", "85", "85");
        Fragment expense = scan(CODE);
        assertEquals("105", text(expense, R.id.iMoney));
        assertEquals("2024/03/15", text(expense, R.id.iDate));
        assertEquals("AB12345678", text(expense, R.id.iInvoice));

        // Each item becomes "name x quantity = amount" followed by ",\n".
        waitFor("items", () -> text(expense, R.id.iRemark).equals("茶葉蛋x2=20,\n便當x1=85,\n"));
        waitFor("upload", () -> platform.rawUploads().size() == 1);
        Map<String, String> upload = platform.rawUploads().get(0);
        assertEquals(CODE, upload.get("raw"));
        assertEquals("TOKEN1", upload.get("access_token"));

        click(expense, R.id.btnSave_in);
        // i_invoice stores the invoice number and the random number joined by a comma.
        assertEquals("AB12345678,1234", query("select i_invoice from rec_table where i_money='105'"));
        // i_rev4 keeps the item details taken from the platform.
        assertTrue(query("select i_rev4 from rec_table where i_money='105'").contains("便當"));
    }

    @Test
    public void unknownInvoiceKeepsTheCodesItemsAndAnUnreadableCodeIsRefused() {
        Fragment expense = scan(CODE);
        // No invoice is put on the platform, so the test waits for the detail query and then idles
        // to let its reply be handled.
        waitFor("query", () -> servers.einvoice.requestLog().contains("POST /PB2CAPIVAN/invapp/InvApp qryInvDetail"));
        idle();
        // The code's own item is used, written as "茶x2=60" without the trailing ",\n".
        assertEquals("茶x2=60", text(expense, R.id.iRemark));

        // "AB1234" is too short for the header, so the scan is refused and the amount stays at
        // "0".
        expense = scan("AB1234");
        assertEquals(app().getString(R.string.msg_scan_invoice_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(expense, R.id.iMoney));
    }
}
