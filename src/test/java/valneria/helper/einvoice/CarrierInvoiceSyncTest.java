/*
 * Registers a carrier and its invoices on a stub EInvoiceServer, starts the main screen, syncs,
 * then checks the summary toast and the rows written to rec_table. The link-dialog tests go
 * through syncFromLinkDialog. The EasyCard test instead relies on the sync that runs at start for
 * an account holding the card number. Dates are computed from today, so one invoice stays three
 * days old and the other forty-five whatever the run date.
 */
package valneria.helper.einvoice;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.EInvoiceServer;
import valneria.helper.database.DatabaseHelper;

/** Sync the carrier's invoices into the chosen account (CarrierInvoiceSyncTask). */
@RunWith(RobolectricTestRunner.class)
public class CarrierInvoiceSyncTest {

    @Rule
    public final Servers servers = new Servers();
    private EInvoiceServer server;

    @Before
    public void setUp() {
        server = servers.einvoice;
        // Every test starts with this carrier known to the server.
        server.putCarrier("/ABC1234", "SECRET");
    }

    /**
     * Today minus the given days, in the yyyy/MM/dd form the assertions compare with i_date; for
     * example, 3 on the 10th of a month gives the 7th.
     */
    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }

    /** MainMenu's e-invoice button (linked) → the link dialog's sync; waits for the summary toast. */
    static String syncFromLinkDialog(MainMenu main) {
        // Clearing earlier toasts makes the wait below end on a toast raised by this sync.
        ShadowToast.reset();
        click(main, R.id.btn_news);
        AlertDialog dialog = dialog();
        dialog.findViewById(R.id.einv_sync).performClick();
        // The first toast after the reset is taken as the sync summary and returned.
        waitFor("sync toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void lastMonthsNewInvoicesBecomeExpensesOnceAndReduceTheBalance() {
        linkBarcode();
        server.putInvoice("/ABC1234", "AB12345678", daysAgo(3), "茶飲店", "12345678", "60")
                .address("台北市").item("紅茶", "2", "30", "60");
        server.putInvoice("/ABC1234", "CD00000001", daysAgo(45), "舊店", "87654321", "99");
        MainMenu main = startMain();
        float before = Float.parseFloat(balance(1));

        String summary = syncFromLinkDialog(main);
        String type = main.getString(R.string.einvoice_type1);
        // The three numbers read: one invoice found, one added, none already stored. The
        // 45-day-old invoice is not counted at all.
        assertEquals(type + main.getString(R.string.sync_done_hint1) + 1 + main.getString(R.string.sync_done_hint2) + 1
                + main.getString(R.string.sync_done_hint3) + 0 + main.getString(R.string.sync_done_hint4), summary);
        // Joins kind_table so the stored category can be compared by its text with the e-invoice
        // kind label.
        String[] rec = select("select i_money, i_date, i_account, i_type, i_remark, i_rev3, k.kindtext from rec_table r"
                + " join kind_table k on k._id = r.i_kind where i_invoice = ?", "AB12345678");
        assertEquals("60", rec[0]);
        assertEquals(daysAgo(3), rec[1]);
        assertEquals("1", rec[2]);
        assertEquals("1", rec[3]);
        // The remark holds item, quantity and amount, then the seller's tax id and name, and on a
        // new line the carrier type and code.
        assertEquals("紅茶x2=60,(12345678,茶飲店)\n[" + type + ",/ABC1234]", rec[4]);
        // i_rev3 holds the seller name and address in parentheses.
        assertEquals("(茶飲店,台北市)", rec[5]);
        assertEquals(main.getString(R.string.einv_kind), rec[6]);
        // The expense of 60 is charged to account 1, so its balance drops by exactly 60.
        assertEquals(before - 60, Float.parseFloat(balance(1)), 0.001);
        // The 45-day-old invoice lies outside the synced range and produces no record.
        assertEquals("0", query("select count(*) from rec_table where i_invoice = ?", "CD00000001"));

        // The second sync finds the invoice stored and adds nothing.
        assertTrue(syncFromLinkDialog(main).endsWith(0 + main.getString(R.string.sync_done_hint3) + 1
                + main.getString(R.string.sync_done_hint4)));
        assertEquals("1", query("select count(*) from rec_table where i_invoice = ?", "AB12345678"));
        assertEquals(before - 60, Float.parseFloat(balance(1)), 0.001);
    }

    @Test
    public void platformErrorShowsItsCodeAndMessageAndStoresNothing() {
        linkBarcode();
        server.putInvoice("/ABC1234", "AB12345678", daysAgo(3), "茶飲店", "12345678", "60");
        server.setPlatformError(999, "系統維護中");
        MainMenu main = startMain();

        // The expected toast joins the carrier type with the platform's code 999 and its message;
        // the count below shows nothing was stored.
        assertEquals(main.getString(R.string.einvoice_type1) + "錯誤:999,錯誤訊息：系統維護中", syncFromLinkDialog(main));
        assertEquals("0", query("select count(*) from rec_table where i_invoice = ?", "AB12345678"));
    }

    @Test
    public void easyCardAccountsAreSyncedAtTheStart() {
        // An EasyCard carrier keyed by card number, and an invoice tagged with that card type.
        server.putCarrier("1K0001", "1234567890123456", "CARDPASS");
        server.putInvoice("1234567890123456", "EF11112222", daysAgo(2), "捷運", "11223344", "25").cardType("1K0001");
        // The account's fields carry the card number with a marker after it, plus the card
        // password. Only starting the main screen follows, so the import must happen at start.
        new DatabaseHelper(app())
                .addAccount("悠遊卡", "1", "", "m1", "500", "1234567890123456,[EasyCard]", "CARDPASS");
        String card = query("select _id from acc_table where accName = ?", "悠遊卡");

        startMain();
        waitFor("EasyCard invoice", () -> query("select _id from rec_table where i_invoice = ?", "EF11112222") != null);
        assertEquals(card, query("select i_account from rec_table where i_invoice = ?", "EF11112222"));
        // Initial amount 500 minus the 25 invoice gives 475.0, compared as the text balance
        // returns.
        waitFor("balance", () -> "475.0".equals(balance(Long.parseLong(card))));
    }
}
