package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.viewcontroller.RecordScreens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordEntryTest {

    @Test
    public void expenseFromCalculatorBarTakesAmountOffAccount() {
        ExpenseManagerController activity = start(gridButton0());
        Fragment expense = page(activity, 1);
        click(expense, R.id.iMoney);
        press(activity, "2", "5", "0", "OK");
        assertEquals("250", ((EditText) expense.getView().findViewById(R.id.iMoney)).getText().toString());

        click(expense, R.id.btnSave_in);

        assertEquals("1", query("select i_type from rec_table where i_money='250'"));
        assertEquals("-250", balance(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomeFromLongPressAddsToAccount() {
        Bundle extras = new Bundle();
        extras.putInt("modeType", 2);
        ExpenseManagerController activity = start(extras);
        assertEquals(2, pager(activity).getCurrentItem());
        Fragment income = page(activity, 2);
        click(income, R.id.iMoney);
        press(activity, "1", "2", "0", "0", "OK");

        click(income, R.id.btnSave_in);

        assertEquals("2", query("select i_type from rec_table where i_money='1200'"));
        // The account's rate (acc_table accRate), not its memo, goes with the record.
        assertEquals("1", query("select i_rate from rec_table where i_money='1200'"));
        assertEquals("1200", balance(1));
    }

    @Test
    public void editPutsOldAmountBackAndDeleteRestoresBalance() {
        ExpenseManagerController activity = start(gridButton0());
        Fragment expense = page(activity, 1);
        click(expense, R.id.iMoney);
        press(activity, "3", "0", "0", "OK");
        click(expense, R.id.btnSave_in);
        String id = query("select _id from rec_table where i_money='300'");
        assertEquals("-300", balance(1));

        // Opened from the record list (RecView) in edit mode.
        Bundle extras = new Bundle();
        extras.putString("mode", "1");
        extras.putString("modeid", id);
        extras.putInt("modeType", 1);
        activity = start(extras);
        Fragment edit = page(activity, 0);
        assertEquals("300", ((EditText) edit.getView().findViewById(R.id.iMoney)).getText().toString());
        click(edit, R.id.iMoney);
        press(activity, "C", "1", "2", "0", "OK");
        click(edit, R.id.btnSave_in);
        assertEquals("120", query("select i_money from rec_table where _id=?", id));
        assertEquals("-120", balance(1));

        activity = start(extras);
        activity.findViewById(R.id.btn_delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(query("select _id from rec_table where _id=?", id));
        assertEquals("0", balance(1));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("delete", false));
    }

    @Test
    public void zeroOrEmptyAmountIsAskedAboutAndNothingSavedOnCancel() {
        ExpenseManagerController activity = start(gridButton0());
        Fragment expense = page(activity, 1);
        for (String amount : new String[] {"0", ""}) {
            ((EditText) expense.getView().findViewById(R.id.iMoney)).setText(amount);
            click(expense, R.id.btnSave_in);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.msg_money_zero), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        assertNull(query("select _id from rec_table"));
        assertEquals("0", balance(1));
        assertFalse(activity.isFinishing());
    }

    /** Picks the spinner's "add new" row, the first row of its pick dialog. */
    private static AlertDialog addNewRow(Fragment page, int spinnerId) {
        page.getView().findViewById(spinnerId).performClick();
        ListView rows = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void incomePageAddsKindAndSubKindToIncomeTables() {
        ExpenseManagerController activity = start(gridButton0());
        Fragment income = page(activity, 2);

        AlertDialog kindDialog = addNewRow(income, R.id.iKind);
        ((EditText) kindDialog.findViewById(R.id.input_kind)).setText("Bonus");
        kindDialog.findViewById(R.id.preIcon_kind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.preIcon_in_kind3).performClick();
        kindDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String kindId = query("select _id from in_kind_table where kindtext='Bonus' and pic='i3'");
        assertNull(query("select _id from kind_table where kindtext='Bonus'"));

        AlertDialog subKindDialog = addNewRow(income, R.id.iKind_small);
        ((EditText) subKindDialog.findViewById(R.id.input)).setText("Q1");
        subKindDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String subKindId = query("select _id from in_kinds_table where kindstext='Q1' and kindid=?", kindId);
        assertNull(query("select _id from kinds_table where kindstext='Q1'"));

        ((EditText) income.getView().findViewById(R.id.iMoney)).setText("500");
        click(income, R.id.btnSave_in);
        assertEquals(kindId, query("select i_kind from rec_table where i_type=2 and i_kinds=?", subKindId));
    }

    @Test
    public void saveAndNewStaysForTheNextRecordWithFreshBalances() {
        ExpenseManagerController activity = start(gridButton0());
        Fragment expense = page(activity, 1);
        EditText money = (EditText) expense.getView().findViewById(R.id.iMoney);
        money.setText("100");
        click(expense, R.id.btnSaveNew_in);
        assertFalse(activity.isFinishing());
        assertEquals("0", money.getText().toString());

        money.setText("50");
        click(expense, R.id.btnSaveNew_in);
        assertEquals("2", query("select count(*) from rec_table where i_type=1"));
        assertEquals("-150", balance(1));
    }

    @Test
    public void voiceTextAndMapPickGoWithTheRecord() throws Exception {
        ExpenseManagerController activity = start(gridButton0());
        Fragment expense = page(activity, 1);

        click(expense, R.id.btnVoice);
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("taxi home", "taxi hum"));
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();

        click(expense, R.id.btnLocation);
        ShadowActivity.IntentForResult map = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CashMap.class.getName(), map.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(map.intent, Activity.RESULT_OK,
                new Intent().putExtra("Bundle_GPS_Lat", 25.03).putExtra("Bundle_GPS_Lon", 121.56));
        EditText location = (EditText) expense.getView().findViewById(R.id.iLocation);
        for (int i = 0; i < 100 && location.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }

        ((EditText) expense.getView().findViewById(R.id.iMoney)).setText("100");
        click(expense, R.id.btnSave_in);
        assertEquals("taxi home", query("select i_remark from rec_table"));
        assertEquals("25.03 , 121.56", query("select i_gps from rec_table"));
    }
}
