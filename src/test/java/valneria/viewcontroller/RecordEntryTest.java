/*
 * Exercises the record editor activity end to end. Each test starts it through startEditor with
 * either gridButton0() extras or an edit-mode bundle, fills its pager pages through the calculator
 * keys or setText, and reads the outcome back from rec_table and account balances with query and
 * balance. The tests cover expense and income saves, editing and deleting an existing record, the
 * zero-amount prompt, adding income kinds, save-and-new, voice, photo and map inputs, and the GPS
 * place that new records pick up. Tests that turn on AppConfig.gpsEnabled reset it in finally,
 * since it is a static field that later tests would otherwise inherit.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import valneria.helper.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class RecordEntryTest {

    @Test
    public void expenseFromCalculatorBarTakesAmountOffAccount() {
        // From gridButton0() the expense form is page 1; tapping iMoney opens the calculator whose
        // keys press() taps, and OK writes 250 into the field.
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment expense = page(activity, 1);
        click(expense, R.id.iMoney);
        press(activity, "2", "5", "0", "OK");
        assertEquals("250", text(expense, R.id.iMoney));

        click(expense, R.id.btnSave_in);

        // An expense is stored with i_type 1 and takes its amount off, so account 1 goes from 0 to
        // -250, and a plain save finishes the activity.
        assertEquals("1", query("select i_type from rec_table where i_money='250'"));
        assertEquals("-250", balance(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomeFromLongPressAddsToAccount() {
        Bundle extras = new Bundle();
        // modeType 2 selects the income page, position 2 in the pager, and income adds to the
        // balance: 0 + 1200 = 1200.
        extras.putInt("modeType", 2);
        ExpenseManagerController activity = startEditor(extras);
        assertEquals(2, pager(activity).getCurrentItem());
        Fragment income = page(activity, 2);
        setText(income, R.id.iMoney, "1200");
        click(income, R.id.btnSave_in);

        assertEquals("2", query("select i_type from rec_table where i_money='1200'"));
        // The account's rate (acc_table accRate), not its memo, goes with the record.
        assertEquals("1", query("select i_rate from rec_table where i_money='1200'"));
        assertEquals("1200", balance(1));
    }

    @Test
    public void editPutsOldAmountBackAndDeleteRestoresBalance() {
        DatabaseHelper db = new DatabaseHelper(app());
        // Kind 1's second sub-kind: the kind picker's own selection notice must not reset it.
        db.insertRecord("300", "2024/05/01", "1", "2", "1", "", "1", "2024/05/01 10:00:00", "", "", "", "", "0", "1", "");
        // The balance is set to -300 by hand so it agrees with the 300 expense before the edit
        // puts that amount back.
        db.updateField("acc_table", 1, "accMoney", "-300");
        String id = query("select _id from rec_table where i_money='300'");

        // Opened from the record list (RecView) in edit mode.
        Bundle extras = new Bundle();
        extras.putString("mode", "1");
        extras.putString("modeid", id);
        extras.putInt("modeType", 1);
        ExpenseManagerController activity = startEditor(extras);
        // In edit mode the record's form is page 0.
        Fragment edit = page(activity, 0);
        assertEquals("300", text(edit, R.id.iMoney));
        click(edit, R.id.iMoney);
        // C clears the calculator's 300 before 120 is typed.
        press(activity, "C", "1", "2", "0", "OK");
        click(edit, R.id.btnSave_in);
        assertEquals("120", query("select i_money from rec_table where _id=?", id));
        assertEquals("2", query("select i_kinds from rec_table where _id=?", id));
        // The old 300 goes back before the new 120 is taken: -300 + 300 - 120 = -120, and the
        // sub-kind stays 2.
        assertEquals("-120", balance(1));

        // A second editor on the same extras deletes: after the confirm the row is gone, its 120
        // is put back to give 0, and the result intent carries delete=true for the list that
        // opened it.
        activity = startEditor(extras);
        click(activity, R.id.btn_delete);
        ok();
        assertNull(query("select _id from rec_table where _id=?", id));
        assertEquals("0", balance(1));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("delete", false));
    }

    @Test
    public void zeroOrEmptyAmountIsAskedAboutAndNothingSavedOnCancel() {
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment expense = page(activity, 1);
        // A zero amount and an empty one both raise the same msg_money_zero question, and the
        // negative button cancels each time.
        for (String amount : new String[] {"0", ""}) {
            setText(expense, R.id.iMoney, amount);
            click(expense, R.id.btnSave_in);
            AlertDialog dialog = dialog();
            assertEquals(activity.getString(R.string.msg_money_zero), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        // After both cancels no row exists, the balance is untouched and the editor is still open.
        assertNull(query("select _id from rec_table"));
        assertEquals("0", balance(1));
        assertFalse(activity.isFinishing());
    }

    /** Picks the spinner's "add new" row, the first row of its pick dialog. */
    private static AlertDialog addNewRow(Fragment page, int spinnerId) {
        // Clicking the spinner opens a pick dialog whose view is a ListView; its row 0 is the
        // add-new entry, and the dialog that entry opens is returned.
        page.getView().findViewById(spinnerId).performClick();
        ListView rows = (ListView) shadowOf(dialog()).getView();
        rows.performItemClick(row(rows, 0), 0, 0);
        idle();
        return dialog();
    }

    @Test
    public void incomePageAddsKindAndSubKindToIncomeTables() {
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment income = page(activity, 2);

        AlertDialog kindDialog = addNewRow(income, R.id.iKind);
        ((EditText) kindDialog.findViewById(R.id.input_kind)).setText("Bonus");
        // The icon button opens an icon picker, and preIcon_in_kind3 is the income icon stored as
        // pic 'i3'.
        kindDialog.findViewById(R.id.preIcon_kind).performClick();
        dialog().findViewById(R.id.preIcon_in_kind3).performClick();
        ok(kindDialog);
        // The income page writes kinds to in_kind_table rather than the expense kind_table, and
        // writes sub-kinds to in_kinds_table under that kind id.
        String kindId = query("select _id from in_kind_table where kindtext='Bonus' and pic='i3'");
        assertNull(query("select _id from kind_table where kindtext='Bonus'"));

        AlertDialog subKindDialog = addNewRow(income, R.id.iKind_small);
        ((EditText) subKindDialog.findViewById(R.id.input)).setText("Q1");
        ok(subKindDialog);
        String subKindId = query("select _id from in_kinds_table where kindstext='Q1' and kindid=?", kindId);
        assertNull(query("select _id from kinds_table where kindstext='Q1'"));

        setText(income, R.id.iMoney, "500");
        click(income, R.id.btnSave_in);
        // The saved income record (i_type 2) points at both the new kind and the new sub-kind.
        assertEquals(kindId, query("select i_kind from rec_table where i_type=2 and i_kinds=?", subKindId));
    }

    @Test
    public void saveAndNewStaysForTheNextRecordWithFreshBalances() {
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment expense = page(activity, 1);
        EditText money = (EditText) expense.getView().findViewById(R.id.iMoney);
        money.setText("100");
        // Save-and-new keeps the activity open and resets the amount to 0 for the next record.
        click(expense, R.id.btnSaveNew_in);
        assertFalse(activity.isFinishing());
        assertEquals("0", money.getText().toString());

        money.setText("50");
        click(expense, R.id.btnSaveNew_in);
        assertEquals("2", query("select count(*) from rec_table where i_type=1"));
        // Both expenses are taken off: 0 - 100 - 50 = -150.
        assertEquals("-150", balance(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded from its file as on a device
    public void voiceTextPhotoAndMapPickGoWithTheRecord() throws Exception {
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment expense = page(activity, 1);

        click(expense, R.id.btnVoice);
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        // The recognizer's two candidates are offered in a pick list; pick(0) takes the first,
        // which becomes the remark.
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("taxi home", "taxi hum"));
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        idle();
        pick(0);

        // A photo: the camera's picture, then its crop, which goes with the record.
        click(expense, R.id.iPhoto);
        // pick(0) takes the first photo source. Its result, sent with no data, leads to a crop
        // request, and the crop's EXTRA_OUTPUT file is where the picture has to be.
        pick(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        String cropped = ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // An 8 x 8 PNG is written to the crop's output path so there is a real image to decode
        // when the crop result arrives.
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        idle();
        // Once a photo is set, the placeholder title is hidden.
        assertEquals(View.GONE, expense.getView().findViewById(R.id.iPhotoTitle).getVisibility());

        click(expense, R.id.btnLocation);
        ShadowActivity.IntentForResult map = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CashMap.class.getName(), map.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(map.intent, Activity.RESULT_OK,
                new Intent().putExtra("Bundle_GPS_Lat", 25.03).putExtra("Bundle_GPS_Lon", 121.56));
        // The map result's latitude and longitude are turned into a place name that arrives later,
        // so the test waits until iLocation has text.
        waitFor("place name", () -> !text(expense, R.id.iLocation).isEmpty());

        setText(expense, R.id.iMoney, "100");
        click(expense, R.id.btnSave_in);
        assertEquals("taxi home", query("select i_remark from rec_table"));
        // Coordinates are stored as "lat , lon" with spaces around the comma, and i_photo holds
        // the cropped file's path.
        assertEquals("25.03 , 121.56", query("select i_gps from rec_table"));
        assertEquals(cropped, query("select i_photo from rec_table"));
    }

    @Test
    public void withGpsOnTheCurrentPlaceGoesWithNewRecordsNotEditedOnes() {
        // Location permission, an enabled GPS provider and a last known fix at 25.03, 121.56 let
        // the editor read a place when it opens.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        new DatabaseHelper(app()).insertRecord("300", "2024/05/01", "1", "1", "1", "", "1", "2024/05/01 10:00:00",
                "", "", "", "", "0", "1", "");
        Bundle extras = new Bundle();
        extras.putString("mode", "1");
        extras.putString("modeid", query("select _id from rec_table"));
        extras.putInt("modeType", 1);
        // The flag is set only after the fixtures and reset in finally, since it is static and
        // shared by every test.
        AppConfig.gpsEnabled = true;
        try {
            ExpenseManagerController editor = startEditor(extras);
            // An edit-mode editor and a new one are both started while GPS is on.
            ExpenseManagerController activity = startEditor(gridButton0());
            Fragment expense = page(activity, 1);
            // The place lookup runs on a worker thread and posts back to the main queue.
            long until = System.currentTimeMillis() + 1000;
            // waitFor is given a condition that turns true after one second of wall-clock time, so
            // the posted results arrive first.
            waitFor("the place lookups", () -> System.currentTimeMillis() > until);
            setText(expense, R.id.iMoney, "100");
            click(expense, R.id.btnSave_in);
            assertEquals("25.03 , 121.56", query("select i_gps from rec_table where i_money='100'"));

            click(page(editor, 0), R.id.btnSave_in);
            // The edited record keeps its empty i_gps, because the current place goes only with
            // new records.
            assertEquals("", query("select i_gps from rec_table where i_money='300'"));
        } finally {
            AppConfig.gpsEnabled = false;
        }
    }

    @Test
    public void withGpsOnButNoLastFixTheFirstFixGoesWithTheRecord() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppConfig.gpsEnabled = true;
        try {
            ExpenseManagerController activity = startEditor(gridButton0());
            Fragment expense = page(activity, 1);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(25.03);
            here.setLongitude(121.56);
            // With no last known fix, the fix is delivered after the editor starts, and the place
            // that follows it fills iLocation.
            shadowOf(locations).simulateLocation(here);
            waitFor("the place of the first fix", () -> !text(expense, R.id.iLocation).isEmpty());

            setText(expense, R.id.iMoney, "100");
            click(expense, R.id.btnSave_in);
            assertEquals("25.03 , 121.56", query("select i_gps from rec_table where i_money='100'"));
        } finally {
            AppConfig.gpsEnabled = false;
        }
    }
}
