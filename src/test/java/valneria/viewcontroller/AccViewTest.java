package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.valneria.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import stubserver.EInvoiceServer;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Account2;
import valneria.viewcontroller.adapter.AccountAdapter;

@RunWith(RobolectricTestRunner.class)
public class AccViewTest {

    private EInvoiceServer einvoice;

    @After
    public void stopServer() {
        if (einvoice != null) einvoice.stop();
    }

    private AccView start() {
        Intent intent = new Intent().putExtra("kind", "6");
        return Robolectric.buildActivity(AccView.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the new-account dialog and fills name, rate and initial amount. */
    private static AlertDialog fillNewAccount(AccView acc, String name, String rate, String init) {
        acc.findViewById(R.id.mBtnAccount_acc).performClick();
        idle();
        AlertDialog d = latest();
        ((EditText) d.findViewById(R.id.a_input1)).setText(name);
        ((EditText) d.findViewById(R.id.a_input2)).setText(rate);
        ((EditText) d.findViewById(R.id.a_input_init)).setText(init);
        return d;
    }

    private static void clickRowOption(AccView acc, int row, int option) {
        ListView list = (ListView) acc.findViewById(R.id.acclist);
        list.performItemClick(null, row, row);
        idle();
        shadowOf(latest()).clickOnItem(option);
        idle();
    }

    private static int count(AccView acc, String sql, String... args) {
        Cursor c = new DatabaseHelper(acc).getDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static String text(AccView acc, int id) {
        return ((TextView) acc.findViewById(id)).getText().toString();
    }

    @Test
    public void addRecalculateReorderOpenAndDeleteAccounts() {
        AccView acc = start();
        ListView list = (ListView) acc.findViewById(R.id.acclist);
        assertEquals(1, list.getAdapter().getCount());

        // A new account from the dialog: rate 30, initial amount 500 typed on the calculator.
        AlertDialog form = fillNewAccount(acc, "Bank", "30", "");
        form.findViewById(R.id.a_input_init).performClick();
        idle();
        AlertDialog calc = latest();
        calc.findViewById(R.id.calc5).performClick();
        calc.findViewById(R.id.calc00).performClick();
        calc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("500", ((EditText) form.findViewById(R.id.a_input_init)).getText().toString());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, count(acc, "select count(*) from acc_table where accName='Bank' and accRate='30' and accInit='500' and accMoney='500'"));
        assertTrue(text(acc, R.id.totalAcc), text(acc, R.id.totalAcc).contains("500"));

        // An expense record of 120 on the new account, then "recalculate all".
        Cursor c = new DatabaseHelper(acc).getDatabase().rawQuery("select _id from acc_table where accName='Bank'", null);
        c.moveToFirst();
        int bankId = c.getInt(0);
        c.close();
        ContentValues rec = new ContentValues();
        rec.put("i_money", "120");
        rec.put("i_date", "2026/01/05");
        rec.put("i_type", 1);
        rec.put("i_account", bankId);
        new DatabaseHelper(acc).getDatabase().insert("rec_table", null, rec);
        acc.findViewById(R.id.mBtnRecalc_acc).performClick();
        idle();
        assertEquals(1, count(acc, "select count(*) from acc_table where _id=? and cast(accMoney as real)=380", "" + bankId));
        assertTrue(text(acc, R.id.totalAcc), text(acc, R.id.totalAcc).contains("380"));

        // Reorder: the last row is moved above the first.
        int lastId = ((Account2) list.getAdapter().getItem(1)).id;
        ((AccountAdapter) list.getAdapter()).onItemMoved(1, 0);
        assertEquals(lastId, ((Account2) list.getAdapter().getItem(0)).id);

        // Detail opens the account's records.
        int rowOfBank = ((Account2) list.getAdapter().getItem(0)).id == bankId ? 0 : 1;
        clickRowOption(acc, rowOfBank, 0);
        Intent next = shadowOf(acc).getNextStartedActivity();
        assertEquals(RecView.class.getName(), next.getComponent().getClassName());
        assertEquals("" + bankId, next.getStringExtra("account"));

        // Delete after two confirmations; its records go with it.
        clickRowOption(acc, rowOfBank, 3);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, count(acc, "select count(*) from rec_table where i_account=?", "" + bankId));
    }

    @Test
    public void editChangesNameAndRecalculatesWithNewInitialAmount() {
        AccView acc = start();
        clickRowOption(acc, 0, 1);
        AlertDialog d = latest();
        ((EditText) d.findViewById(R.id.a_input1)).setText("Wallet");
        ((EditText) d.findViewById(R.id.a_input_init)).setText("70");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count(acc, "select count(*) from acc_table where accName='Wallet' and accInit='70' and cast(accMoney as real)=70"));
    }

    @Test
    public void transferButtonOpensTheEditorOnItsTransferPage() {
        AccView acc = start();
        acc.findViewById(R.id.mBtnTrans_acc).performClick();
        idle();
        Intent next = shadowOf(acc).getNextStartedActivity();
        assertEquals(ExpenseManagerController.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("modeType", 0));
    }

    @Test
    public void blankNameAndBadRateAreRefused() {
        AccView acc = start();
        AlertDialog form = fillNewAccount(acc, "", "1", "");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(acc.getString(R.string.in_account_hint), shadowOf(latest()).getMessage().toString());

        form = fillNewAccount(acc, "Bank", "abc", "");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(acc.getString(R.string.acc_errmsg_rate), shadowOf(latest()).getMessage().toString());
        assertEquals(1, count(acc, "select count(*) from acc_table"));
    }

    @Test
    public void lastAccountCannotBeDeleted() {
        AccView acc = start();
        clickRowOption(acc, 0, 3);
        assertEquals(acc.getString(R.string.msg_delete_limit1), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(acc, "select count(*) from acc_table"));
    }

    @Test
    public void newEasyCardAccountImportsItsCarrierInvoices() throws Exception {
        einvoice = EInvoiceServer.start(0);
        einvoice.putCarrier("1K0001", "1234567890123456", "9999");
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        einvoice.putInvoice("1234567890123456", "ZZ00000001", today, "Shop", "12345678", "100").cardType("1K0001");
        AccView acc = start();
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(acc).edit();
        for (Map.Entry<String, String> s : einvoice.urlSettings().entrySet()) e.putString(s.getKey(), s.getValue());
        e.commit();
        com.lib.valneria.AppConfig.init(acc);

        // Value card, EasyCard: the second and third fields take the card number and verify code.
        AlertDialog d = fillNewAccount(acc, "悠遊卡", "1234567890123456", "500");
        Spinner type = (Spinner) d.findViewById(R.id.a_type);
        type.setSelection(2);
        type.getOnItemSelectedListener().onItemSelected(type, null, 2, 2);
        ((EditText) d.findViewById(R.id.a_input2)).setText("1234567890123456");
        ((EditText) d.findViewById(R.id.a_input3)).setText("9999");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String sql = "select count(*) from rec_table r join acc_table a on r.i_account=a._id"
                + " where a.accName='悠遊卡' and r.i_invoice like 'ZZ00000001%' and cast(a.accMoney as real)=400";
        for (int i = 0; i < 100 && count(acc, sql) == 0; i++) {
            idle();
            Thread.sleep(100);
        }
        assertEquals(1, count(acc, sql));
    }
}
