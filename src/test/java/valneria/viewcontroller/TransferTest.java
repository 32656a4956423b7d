/*
 * Tests the transfer page of the record editor, page 3 when started with gridButton0(), between
 * account 1 and a USD account that setUp adds at rate 30. A saved transfer writes an outgoing leg,
 * a fee leg when a fee is set, and an incoming leg converted by the rate. The tests check those
 * rows and both balances, the refusals, editing a stored transfer, and choosing a fee kind.
 * AppConfig.init runs before each test, and again after the edit test writes preferences so it
 * reads them.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Spinner;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valneria.helper.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private long dollars;

    @Before
    public void setUp() {
        AppConfig.init(app());
        // A second account whose unit is worth 30 of the first one's.
        dollars = addAccount("USD", "30", "0");
    }

    @Test
    public void transferWithFeeWritesThreeLegsAndMovesBothBalances() {
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment transfer = page(activity, 3);
        ((Spinner) transfer.getView().findViewById(R.id.tDest)).setSelection(1);
        // 3000 is typed on the calculator and 15 is set as the fee.
        click(transfer, R.id.tMoney);
        press(activity, "3", "0", "0", "0", "OK");
        setText(transfer, R.id.tMoneyFee, "15");

        // The first save shows the one-time hint and opens the fee kind picker.
        click(transfer, R.id.btnSave_trans);
        AlertDialog fee = dialog();
        ((Spinner) fee.findViewById(R.id.k_kind)).setSelection(6);
        // Position 6 of the fee kind spinner is chosen; after ok, the query finds the fee sub-kind
        // by its text, and AppConfig.feeSubKindId holds the same id.
        idle();
        ok(fee);
        String feeSubKind = query("select _id from kinds_table where kindstext='手續費'");
        assertEquals(Integer.parseInt(feeSubKind), AppConfig.feeSubKindId);

        click(transfer, R.id.btnSave_trans);
        AlertDialog summary = dialog();
        // The confirm summary ends with the amount the USD account gets: 3000 / 30 = 100.00.
        assertTrue(shadowOf(summary).getMessage().toString().endsWith("100.00"));
        ok(summary);

        // There are three rows: 3000 out of account 1 (i_type 1, i_rev1 1), the 15 fee (i_type 1,
        // i_rev1 2, on the fee sub-kind), and 100.00 into USD (i_type 2, i_rev1 1).
        assertEquals("1", query("select i_type from rec_table where i_money='3000' and i_rev1='1' and i_account=1"));
        assertEquals("1", query("select i_type from rec_table where i_money='15' and i_rev1='2' and i_kinds=?", feeSubKind));
        assertEquals("2", query("select i_type from rec_table where i_money='100.00' and i_rev1='1' and i_account=?",
                Long.toString(dollars)));
        // Account 1 pays both the amount and the fee: 0 - 3000 - 15 = -3015, while USD gains 100.
        assertEquals("-3015", balance(1));
        assertEquals("100", balance(dollars));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameAccountOrZeroAmountIsRefused() {
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment transfer = page(activity, 3);
        // tDest is left at position 0, which is the source account itself, so the toast is
        // tran_alert.
        setText(transfer, R.id.tMoney, "500");
        click(transfer, R.id.btnSave_trans);
        assertEquals(activity.getString(R.string.tran_alert), ShadowToast.getTextOfLatestToast());

        ((Spinner) transfer.getView().findViewById(R.id.tDest)).setSelection(1);
        // With USD chosen, an amount of 0 gives tran_zero; neither attempt writes a row or moves a
        // balance.
        setText(transfer, R.id.tMoney, "0");
        click(transfer, R.id.btnSave_trans);
        assertEquals(activity.getString(R.string.tran_zero), ShadowToast.getTextOfLatestToast());

        assertNull(query("select _id from rec_table"));
        assertEquals("0", balance(1));
    }

    @Test
    public void editingTransferOpensItFilledAndReplacesItsLegs() {
        // A transfer of 1000 with a fee of 15, written as the transfer page writes it.
        DatabaseHelper db = new DatabaseHelper(app());
        String usd = Long.toString(dollars);
        db.insertRecord("1000", "2024/05/01", "0", "0", "1", "move", "1", "2024/05/01 10:00:00", "", "", "", "", "1", "1", "");
        // The fee leg uses kind 7 and sub-kind 20 with i_rev1 2, and the USD leg is 1000 / 30
        // rounded to 33.33; the balances are then set by hand to match.
        db.insertRecord("15", "2024/05/01", "7", "20", "1", "[fee]move", "1", "2024/05/01 10:00:00", "", "", "", "", "2", "1", "");
        db.insertRecord("33.33", "2024/05/01", "0", "0", usd, "move", "1", "2024/05/01 10:00:00", "", "", "", "", "1", "30");
        db.updateField("acc_table", 1, "accMoney", "-1015");
        db.updateField("acc_table", (int) dollars, "accMoney", "33.33");
        // The fee kind 7 and sub-kind 20 preferences match the fee leg, and AppConfig.init runs
        // again afterwards so it reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("keyAlert7", true).putInt("keyFeeKind", 7).putInt("keyFeeSKind", 20).commit();
        AppConfig.init(app());

        Bundle extras = new Bundle();
        extras.putString("mode", "1");
        extras.putString("modeid", query("select _id from rec_table where i_money='1000'"));
        extras.putInt("modeType", 3);
        ExpenseManagerController activity = startEditor(extras);
        Fragment transfer = page(activity, 0);
        assertEquals("1000", text(transfer, R.id.tMoney));
        assertEquals("15", text(transfer, R.id.tMoneyFee));
        // The form comes back filled with the amount, the fee and the USD destination.
        assertEquals(1, ((Spinner) transfer.getView().findViewById(R.id.tDest)).getSelectedItemPosition());

        setText(transfer, R.id.tMoney, "3000");
        click(transfer, R.id.btnSave_trans);
        ok();

        // There are still 3 rows after the 3000 save, and only one of them is at 3000, so the old
        // legs were replaced. The balances come out as for a fresh 3000 transfer with a 15 fee:
        // -3015 and 100.
        assertEquals("3", query("select count(*) from rec_table"));
        assertEquals("1", query("select count(*) from rec_table where i_money='3000'"));
        assertEquals("-3015", balance(1));
        assertEquals("100", balance(dollars));
    }

    @Test
    public void feeKindWithoutSubKindsAsksToChooseAgain() {
        new DatabaseHelper(app()).addKind("Gifts", "k1");
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment transfer = page(activity, 3);
        // btnFee_trans opens the fee kind picker directly; the last kind is Gifts, which has no
        // sub-kinds.
        click(transfer, R.id.btnFee_trans);
        AlertDialog fee = dialog();
        Spinner kind = (Spinner) fee.findViewById(R.id.k_kind);
        kind.setSelection(kind.getAdapter().getCount() - 1);
        idle();
        ok(fee);

        // Confirming that kind shows err_msg_reselect_fee and stores no keyFeeSKind preference.
        assertEquals(activity.getString(R.string.err_msg_reselect_fee), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("keyFeeSKind"));
    }
}
