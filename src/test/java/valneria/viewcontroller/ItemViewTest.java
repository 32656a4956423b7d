package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import valneria.helper.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {

    /** Started as the home page starts it: the current period in startDate/endDate. */
    private static ItemView start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemView.class)
                .putExtra("startDate", "2026/01/01")
                .putExtra("endDate", "2026/01/31");
        return Robolectric.buildActivity(ItemView.class, intent).setup().get();
    }

    private static int count(String sql, String... args) {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static void record(int type, String money, String date) {
        ContentValues rec = new ContentValues();
        rec.put("i_money", money);
        rec.put("i_date", date);
        rec.put("i_type", type);
        rec.put("i_item", 1);
        rec.put("i_account", 1);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getDatabase().insert("rec_table", null, rec);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void addItem(ItemView iv, String name) {
        iv.findViewById(R.id.mBtnKind_item).performClick();
        idle();
        ((EditText) latest().findViewById(R.id.input)).setText(name);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void menu(ItemView iv, int row, int choice) {
        ListView list = (ListView) iv.findViewById(R.id.prelist_item);
        list.performItemClick(null, row, row);
        idle();
        shadowOf(latest()).clickOnItem(choice);
        idle();
    }

    private static String rowText(ItemView iv, int row, int viewId) {
        ListView list = (ListView) iv.findViewById(R.id.prelist_item);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsTotalsAndAddsRenamesRecomputesReordersOpensAndDeletesItems() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The account's exchange rate is 2: the totals are in the main currency.
        new DatabaseHelper(ctx).updateField("acc_table", 1, "accRate", "2");
        record(1, "100", "2026/01/10");
        record(2, "40", "2026/01/11");

        ItemView iv = start();
        ListView list = (ListView) iv.findViewById(R.id.prelist_item);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rowText(iv, 0, R.id.preOut_Item), rowText(iv, 0, R.id.preOut_Item).endsWith(" 200"));
        assertTrue(rowText(iv, 0, R.id.preIn_Item), rowText(iv, 0, R.id.preIn_Item).endsWith(" 80"));

        // Recompute after another record: over the screen's period.
        record(1, "5", "2026/01/20");
        new DatabaseHelper(ctx).updateField("acc_table", 1, "accMoney", "-65");
        menu(iv, 0, 2);
        assertTrue(rowText(iv, 0, R.id.preOut_Item), rowText(iv, 0, R.id.preOut_Item).endsWith(" 210"));

        addItem(iv, "旅行");
        assertEquals(2, list.getAdapter().getCount());
        int travelRow = "旅行".equals(rowText(iv, 0, R.id.preTitle_Item)) ? 0 : 1;

        menu(iv, travelRow, 1);
        ((EditText) latest().findViewById(R.id.input)).setText("出差");
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("出差", rowText(iv, travelRow, R.id.preTitle_Item));
        assertEquals(1, count("select count(*) from item_table where itemtext=?", "出差"));

        // Reorder: the second row is dropped on the first.
        String second = rowText(iv, 1, R.id.preTitle_Item);
        ((ItemView.ItemAdapter) list.getAdapter()).onItemMoved(1, 0);
        list = (ListView) iv.findViewById(R.id.prelist_item);
        assertEquals(second, rowText(iv, 0, R.id.preTitle_Item));

        int generalRow = "一般".equals(rowText(iv, 0, R.id.preTitle_Item)) ? 0 : 1;
        menu(iv, generalRow, 0);
        Intent next = shadowOf(iv).getNextStartedActivity();
        assertEquals(RecView.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("item"));

        // Deleting 一般 takes two confirmations, drops its records and recalculates the balances.
        menu(iv, generalRow, 3);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, count("select count(*) from rec_table"));
        assertEquals(1, count("select count(*) from acc_table where _id=1 and cast(accMoney as real)=0"));
    }

    @Test
    public void blankNameAndLastItemAreRefused() {
        ItemView iv = start();
        addItem(iv, "");
        assertEquals(iv.getString(R.string.msg_addnull), shadowOf(latest()).getMessage().toString());
        menu(iv, 0, 3);
        assertEquals(iv.getString(R.string.msg_delete_limit1), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("select count(*) from item_table"));
    }
}
