/*
 * Robolectric tests that drive the item screen through its row menu and add button against the
 * app's database, then check the rows, totals and tables. Helpers start the screen for a January
 * period, insert records straight into rec_table under item 1 and account 1, and read a text view
 * from one list row. The row menu positions used here are 0 to open records, 1 to rename, 2 to
 * recompute and 3 to delete. The first test runs as one long sequence, and each step depends on
 * the rows left by the step before it.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valneria.helper.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {

    /** Started as the home page starts it: the current period in startDate/endDate. */
    private static ItemView start() {
        // startDate and endDate bound the totals, and the records inserted below fall inside this
        // range, so they are counted.
        Intent intent = new Intent(app(), ItemView.class)
                .putExtra("startDate", "2026/01/01")
                .putExtra("endDate", "2026/01/31");
        return Robolectric.buildActivity(ItemView.class, intent).setup().get();
    }

    private static void record(int type, String money, String date) {
        // Type 1 ends up in the out total and type 2 in the in total, as the first test's checks
        // show.
        new DatabaseHelper(app()).getDatabase().execSQL("insert into rec_table (i_money, i_date, i_type, i_item, i_account)"
                + " values (?, ?, ?, 1, 1)", new Object[] {money, date, type});
    }

    private static String rowText(ItemView iv, int row, int viewId) {
        return text(row((ListView) iv.findViewById(R.id.prelist_item), row), viewId);
    }

    @Test
    public void listsTotalsAndAddsRenamesRecomputesReordersOpensAndDeletesItems() {
        // The account's exchange rate is 2: the totals are in the main currency.
        new DatabaseHelper(app()).updateField("acc_table", 1, "accRate", "2");
        // With rate 2, the 100 spent shows as 200 and the 40 received shows as 80.
        record(1, "100", "2026/01/10");
        record(2, "40", "2026/01/11");

        ItemView iv = start();
        ListView list = (ListView) iv.findViewById(R.id.prelist_item);
        assertEquals(1, list.getAdapter().getCount());
        // The message argument prints the actual text if the suffix check fails.
        assertTrue(rowText(iv, 0, R.id.preOut_Item), rowText(iv, 0, R.id.preOut_Item).endsWith(" 200"));
        assertTrue(rowText(iv, 0, R.id.preIn_Item), rowText(iv, 0, R.id.preIn_Item).endsWith(" 80"));

        // Recompute after another record: over the screen's period.
        record(1, "5", "2026/01/20");
        // The balance is set to -100 + 40 - 5 so that it matches the three records before
        // recomputing. After menu item 2 the out total becomes (100 + 5) × 2 = 210.
        new DatabaseHelper(app()).updateField("acc_table", 1, "accMoney", "-65");
        pickRowMenu(iv, R.id.prelist_item, 0, 2);
        assertTrue(rowText(iv, 0, R.id.preOut_Item), rowText(iv, 0, R.id.preOut_Item).endsWith(" 210"));

        click(iv, R.id.mBtnKind_item);
        enterInput("旅行");
        assertEquals(2, list.getAdapter().getCount());
        // The new item's row position isn't fixed, so its row is found by its title.
        int travelRow = "旅行".equals(rowText(iv, 0, R.id.preTitle_Item)) ? 0 : 1;

        pickRowMenu(iv, R.id.prelist_item, travelRow, 1);
        enterInput("出差");
        assertEquals("出差", rowText(iv, travelRow, R.id.preTitle_Item));
        assertEquals("1", query("select count(*) from item_table where itemtext=?", "出差"));

        // Reorder: the second row is dropped on the first.
        String second = rowText(iv, 1, R.id.preTitle_Item);
        ((ItemView.ItemAdapter) list.getAdapter()).onItemMoved(1, 0);
        // The list is looked up again after the move, so the remaining checks read the list
        // currently on screen.
        list = (ListView) iv.findViewById(R.id.prelist_item);
        assertEquals(second, rowText(iv, 0, R.id.preTitle_Item));

        // The row is found by title again because the move may have swapped the two rows.
        int generalRow = "一般".equals(rowText(iv, 0, R.id.preTitle_Item)) ? 0 : 1;
        pickRowMenu(iv, R.id.prelist_item, generalRow, 0);
        Intent next = shadowOf(iv).getNextStartedActivity();
        assertEquals(RecView.class.getName(), next.getComponent().getClassName());
        // Every record in this test belongs to item 1, and its id is passed as a string extra.
        assertEquals("1", next.getStringExtra("item"));

        // Deleting 一般 takes two confirmations, drops its records and recalculates the balances.
        pickRowMenu(iv, R.id.prelist_item, generalRow, 3);
        ok();
        ok();
        // After the second confirmation only the new item remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0", query("select count(*) from rec_table"));
        // The balance was -65, and dropping the three records brings it back to 0. The cast to
        // real makes the comparison numeric whatever text form the stored value has.
        assertEquals("1", query("select count(*) from acc_table where _id=1 and cast(accMoney as real)=0"));
    }

    @Test
    public void blankNameAndLastItemAreRefused() {
        ItemView iv = start();
        click(iv, R.id.mBtnKind_item);
        enterInput("");
        // A blank name is answered with the msg_addnull dialog instead of a new row.
        assertEquals(iv.getString(R.string.msg_addnull), shadowOf(dialog()).getMessage().toString());
        pickRowMenu(iv, R.id.prelist_item, 0, 3);
        // The fresh database holds one item, and deleting the last item is refused with a toast,
        // so the count stays at 1.
        assertEquals(iv.getString(R.string.msg_delete_limit1), ShadowToast.getTextOfLatestToast());
        assertEquals("1", query("select count(*) from item_table"));
    }
}
