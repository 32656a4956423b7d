/*
 * Follows MainMenu's settings button to PrefView (request code 4001) and its invoice entry, which
 * opens a dialog for a term's winning numbers. The term is read from the dialog's spinner. The
 * first test puts that term's numbers on the Servers rule's e-invoice server and adds three
 * expenses. Search must render every number in the WebView, and Check must open RecView listing
 * only the one winning invoice in that term. The second test puts no numbers, so the server's
 * error is shown as a toast and Check stays disabled.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import valneria.helper.database.DatabaseHelper;

/** The winning numbers of a term (settings' invoice entry) and the list of the term's winning invoices. */
@RunWith(RobolectricTestRunner.class)
public class InvoicePrizeTest {

    @Rule
    public final Servers servers = new Servers();
    /**
     * Kept so the test can read the activity that Check starts from the settings screen.
     */
    private PrefView settings;

    /** MainMenu's settings button, then the invoice entry; returns the prize dialog. */
    private AlertDialog openPrizeDialog() {
        MainMenu main = startMain();
        main.findViewById(R.id.mBtnSettingGroup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertStarted(PrefView.class, 4001, started);
        settings = Robolectric.buildActivity(PrefView.class, started.intent).setup().get();
        ListView list = settings.getListView();
        Preference invoice = settings.findPreference("keyInvoice");
        // The invoice entry's position depends on the screen's layout, so the adapter is searched
        // for that Preference object and clicked through the list as a user would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == invoice) {
                list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
            }
        }
        idle();
        return dialog();
    }

    /** "統一發票期數：113/02" → "11302". */
    static String term(AlertDialog dialog) {
        String label = ((Spinner) dialog.findViewById(R.id.inv_Term)).getSelectedItem().toString();
        // Takes the text after the full-width colon and drops the slash.
        return label.substring(label.indexOf('：') + 1).replace("/", "");
    }

    static void addExpense(String invoice, String date) {
        // Writes straight to rec_table an expense of 100 on kind, sub-kind and account 1, with the
        // date and invoice bound as parameters.
        new DatabaseHelper(app()).getDatabase().execSQL(
                "insert into rec_table (i_money, i_date, i_kind, i_kinds, i_account, i_type, i_invoice, i_create, i_rev1)"
                        + " values ('100', ?, 1, 1, 1, '1', ?, '2024/01/01 10:00:00', '0')", new String[]{date, invoice});
    }

    @Test
    public void termNumbersAreShownAndTheCheckListsTheTermsWinningInvoices() {
        AlertDialog dialog = openPrizeDialog();
        String term = term(dialog);
        // Five eight-digit numbers and one three-digit number; every one must appear in the
        // rendered page.
        servers.einvoice.putPrizeNumbers(term, "87654321", "99999999", new String[]{"12345678", "11111111", "22222222"}, new String[]{"555"});
        // The term's first three digits are an ROC year, so 113 + 1911 = 2024; for term 11302 the
        // month is 2.
        int year = Integer.parseInt(term.substring(0, 3)) + 1911, month = Integer.parseInt(term.substring(3));
        // month - 1 gives the term's first month: term 11302 gives 2024/01/15, inside the term.
        String inTerm = String.format("%d/%02d/15", year, month - 1);
        // AB00000678 shares its last three digits with 12345678; CD00000123 matches no number;
        // EF00000678 is dated a year earlier, outside the term.
        addExpense("AB00000678", inTerm);
        addExpense("CD00000123", inTerm);
        addExpense("EF00000678", String.format("%d/%02d/15", year - 1, month));

        dialog.findViewById(R.id.inv_Search).performClick();
        WebView page = dialog.findViewById(R.id.invPrize);
        // Waits until the WebView has been handed HTML through loadDataWithBaseURL.
        waitFor("numbers", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        for (String no : new String[]{"87654321", "99999999", "12345678", "11111111", "22222222", "555"}) {
            assertTrue(no, html.contains(no));
        }

        dialog.findViewById(R.id.inv_Check).performClick();
        Intent list = shadowOf(settings).getNextStartedActivity();
        assertEquals(RecView.class.getName(), list.getComponent().getClassName());
        RecView records = Robolectric.buildActivity(RecView.class, list).setup().get();
        idle();
        // Only AB00000678 is listed.
        assertEquals(1, ((ListView) records.findViewById(R.id.reclist)).getAdapter().getCount());
    }

    @Test
    public void unpublishedTermShowsThePlatformsMessage() {
        AlertDialog dialog = openPrizeDialog();
        String term = term(dialog);
        dialog.findViewById(R.id.inv_Search).performClick();
        waitFor("message", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("錯誤:953"));
        // The server's error code and message reach the toast unchanged, with the term inserted.
        assertEquals("錯誤:953,錯誤訊息：查無 " + term + " 期開獎資料", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.findViewById(R.id.inv_Check).isEnabled());
    }
}
