/*
 * Drives the account list screen, opened with kind "6", through creating, editing, recalculating,
 * reordering, opening, deleting and transferring. After each step it checks acc_table and
 * rec_table. Amounts can be entered on the calculator dialog behind the initial amount field,
 * which writes its result back into the form. accMoney is compared with a cast to real wherever a
 * computed balance is checked. The last test adds a value-card account and expects the stub
 * e-invoice server's invoice for that card to be imported and charged.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubserver.EInvoiceServer;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Account2;
import valneria.viewcontroller.adapter.AccountAdapter;

@RunWith(RobolectricTestRunner.class)
public class AccViewTest {

    @Rule
    public final Servers servers = new Servers();

    private AccView start() {
        // The kind extra is put as the string "6", not as a number.
        Intent intent = new Intent().putExtra("kind", "6");
        return Robolectric.buildActivity(AccView.class, intent).setup().get();
    }

    /** Opens the new-account dialog and fills name, rate and initial amount. */
    private static AlertDialog fillNewAccount(AccView acc, String name, String rate, String init) {
        click(acc, R.id.mBtnAccount_acc);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.a_input1)).setText(name);
        ((EditText) d.findViewById(R.id.a_input2)).setText(rate);
        ((EditText) d.findViewById(R.id.a_input_init)).setText(init);
        return d;
    }

    @Test
    public void addRecalculateReorderOpenAndDeleteAccounts() {
        AccView acc = start();
        ListView list = (ListView) acc.findViewById(R.id.acclist);
        // A fresh database holds one account, so the list starts with one row.
        assertEquals(1, list.getAdapter().getCount());

        // A new account from the dialog: rate 30, initial amount 500 typed on the calculator.
        AlertDialog form = fillNewAccount(acc, "Bank", "30", "");
        click(form, R.id.a_input_init);
        AlertDialog calc = dialog();
        // Pressing 5 then 00 builds 500, which confirming the calculator copies into the initial
        // amount field.
        calc.findViewById(R.id.calc5).performClick();
        calc.findViewById(R.id.calc00).performClick();
        ok(calc);
        assertEquals("500", ((EditText) form.findViewById(R.id.a_input_init)).getText().toString());
        ok(form);
        assertEquals(2, list.getAdapter().getCount());
        // A new account's money starts equal to its initial amount, both 500.
        assertEquals("1", query("select count(*) from acc_table where accName='Bank' and accRate='30' and accInit='500' and accMoney='500'"));
        assertTrue(text(acc, R.id.totalAcc), text(acc, R.id.totalAcc).contains("500"));

        // An expense record of 120 on the new account, then "recalculate all".
        int bankId = Integer.parseInt(query("select _id from acc_table where accName='Bank'"));
        new DatabaseHelper(acc).getDatabase().execSQL(
                "insert into rec_table (i_money, i_date, i_type, i_account) values ('120', '2026/01/05', 1, ?)", new Object[] {bankId});
        click(acc, R.id.mBtnRecalc_acc);
        // Recalculation takes the 120 expense off the initial amount: 500 − 120 = 380.
        assertEquals("1", query("select count(*) from acc_table where _id=? and cast(accMoney as real)=380", "" + bankId));
        assertTrue(text(acc, R.id.totalAcc), text(acc, R.id.totalAcc).contains("380"));

        // Reorder: the last row is moved above the first.
        int lastId = ((Account2) list.getAdapter().getItem(1)).id;
        ((AccountAdapter) list.getAdapter()).onItemMoved(1, 0);
        assertEquals(lastId, ((Account2) list.getAdapter().getItem(0)).id);

        // Detail opens the account's records.
        int rowOfBank = ((Account2) list.getAdapter().getItem(0)).id == bankId ? 0 : 1;
        // Row menu item 0 must open RecView with the account id as a string extra.
        pickRowMenu(acc, R.id.acclist, rowOfBank, 0);
        Intent next = shadowOf(acc).getNextStartedActivity();
        assertEquals(RecView.class.getName(), next.getComponent().getClassName());
        assertEquals("" + bankId, next.getStringExtra("account"));

        // Delete after two confirmations; its records go with it.
        pickRowMenu(acc, R.id.acclist, rowOfBank, 3);
        ok();
        ok();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0", query("select count(*) from rec_table where i_account=?", "" + bankId));
    }

    @Test
    public void negativeFractionFromTheCalculatorIsKeptAsTheInitialAmount() {
        AccView acc = start();
        AlertDialog form = fillNewAccount(acc, "Loan", "1", "");
        click(form, R.id.a_input_init);
        AlertDialog calc = dialog();
        // Minus, 1, point, 5 gives -1.5; both the sign and the fraction must survive into the form
        // and into the stored accInit.
        for (int id : new int[] {R.id.calcMin, R.id.calc1, R.id.calcDot, R.id.calc5}) {
            calc.findViewById(id).performClick();
        }
        ok(calc);
        assertEquals("-1.5", ((EditText) form.findViewById(R.id.a_input_init)).getText().toString());
        ok(form);
        assertEquals("-1.5", query("select accInit from acc_table where accName='Loan'"));
    }

    @Test
    public void englishSettingShowsEnglishLabelsOnHomeBarAndAccounts() {
        prefs().edit().putString("keyLang", "en").commit();
        MainMenu home = startMain();
        // With keyLang set to en, the five home-bar buttons and the five account-screen buttons
        // must carry these labels in this order.
        assertEquals("Menu|Scan invoice|Mobile barcode|News|Settings", String.join("|", text(home, R.id.mBtnBackup),
                text(home, R.id.mBtnInvoice), text(home, R.id.mBtnMobileBarcode), text(home, R.id.mBtnNews2), text(home, R.id.mBtnSetting)));
        AccView acc = start();
        assertEquals("Back|Add|Recalc|Transfer|Transfer records", String.join("|", text(acc, R.id.mBtnBack_acc),
                text(acc, R.id.mBtnAccount_acc), text(acc, R.id.mBtnRecalc_acc), text(acc, R.id.mBtnTrans_acc), text(acc, R.id.mBtnTransDetail_acc)));
    }

    @Test
    public void editChangesNameMemoAndRecalculatesWithNewInitialAmountKeepingTheIcon() {
        // Giving account 1 the icon m4 first lets the test show that editing keeps it.
        new DatabaseHelper(app()).updateField("acc_table", 1, "accIcon", "m4");
        AccView acc = start();
        // Row menu item 1 opens the edit dialog for the only account.
        pickRowMenu(acc, R.id.acclist, 0, 1);
        AlertDialog d = dialog();
        // Runs pending tasks so whatever the dialog posts on opening has happened before the
        // fields are set.
        idle();
        ((EditText) d.findViewById(R.id.a_input1)).setText("Wallet");
        ((EditText) d.findViewById(R.id.a_input3)).setText("daily");
        ((EditText) d.findViewById(R.id.a_input_init)).setText("70");
        ok(d);
        // With no records on the account, a new initial amount of 70 makes the recalculated money
        // 70.
        assertEquals("1", query("select count(*) from acc_table where accName='Wallet' and accMemo='daily' and accIcon='m4'"
                + " and accInit='70' and cast(accMoney as real)=70"));
    }

    @Test
    public void transferButtonOpensTheEditorOnItsTransferPage() {
        AccView acc = start();
        click(acc, R.id.mBtnTrans_acc);
        Intent next = shadowOf(acc).getNextStartedActivity();
        assertEquals(ExpenseManagerController.class.getName(), next.getComponent().getClassName());
        // The editor must be started with modeType 3, its transfer page.
        assertEquals(3, next.getIntExtra("modeType", 0));
    }

    @Test
    public void blankNameAndBadRateAreRefused() {
        AccView acc = start();
        AlertDialog form = fillNewAccount(acc, "", "1", "");
        ok(form);
        // A blank name is refused with the account hint message.
        assertEquals(acc.getString(R.string.in_account_hint), shadowOf(dialog()).getMessage().toString());

        form = fillNewAccount(acc, "Bank", "abc", "");
        ok(form);
        // A rate that is not a number gets the rate error, and the count of 1 shows neither
        // attempt added an account.
        assertEquals(acc.getString(R.string.acc_errmsg_rate), shadowOf(dialog()).getMessage().toString());
        assertEquals("1", query("select count(*) from acc_table"));
    }

    @Test
    public void lastAccountCannotBeDeleted() {
        AccView acc = start();
        pickRowMenu(acc, R.id.acclist, 0, 3);
        // Deleting the only account shows the limit toast and leaves the table as it was.
        assertEquals(acc.getString(R.string.msg_delete_limit1), ShadowToast.getTextOfLatestToast());
        assertEquals("1", query("select count(*) from acc_table"));
    }

    @Test
    public void newEasyCardAccountImportsItsCarrierInvoices() {
        EInvoiceServer einvoice = servers.einvoice;
        einvoice.putCarrier("1K0001", "1234567890123456", "9999");
        // Today's date in the US locale form, so the invoice is dated today.
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        einvoice.putInvoice("1234567890123456", "ZZ00000001", today, "Shop", "12345678", "100").cardType("1K0001");
        AccView acc = start();

        // Value card, EasyCard: the second and third fields take the card number and verify code.
        AlertDialog d = fillNewAccount(acc, "悠遊卡", "1234567890123456", "500");
        Spinner type = (Spinner) d.findViewById(R.id.a_type);
        type.setSelection(2);
        // Selection 2 is the EasyCard value-card type; the listener is called by hand so the
        // dialog reacts to the change right away.
        type.getOnItemSelectedListener().onItemSelected(type, null, 2, 2);
        ((EditText) d.findViewById(R.id.a_input2)).setText("1234567890123456");
        ((EditText) d.findViewById(R.id.a_input3)).setText("9999");
        ok(d);

        // The invoice is matched with like and a trailing %, so text stored after the number still
        // matches. The balance check is 500 − 100 = 400.
        String sql = "select count(*) from rec_table r join acc_table a on r.i_account=a._id"
                + " where a.accName='悠遊卡' and r.i_invoice like 'ZZ00000001%' and cast(a.accMoney as real)=400";
        waitFor("the card's invoice", () -> "1".equals(query(sql)));
    }
}
