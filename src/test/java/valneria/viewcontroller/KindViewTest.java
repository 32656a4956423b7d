/*
 * Robolectric tests for the sub-kind screen opened under one parent kind. They cover totals,
 * adding, renaming, dragging and deleting sub-kinds, and the refusals for a blank name and for the
 * last sub-kind. start looks the parent up by name in the given parent table and passes its id
 * along with the period and the record type, which is 1 for expenses and 2 for income in these
 * tests. Row menu position 0 renames and position 1 deletes. Each step of the first test relies on
 * the row positions left by the previous one.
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
public class KindViewTest {

    /** Starts the screen as the budget screen does, for the parent kind with this name. */
    private static KindView start(String parentTable, String parentName, int type) {
        // query returns the parent's id as a string, and it is passed in that form as the "kind"
        // extra.
        Intent intent = new Intent(app(), KindView.class)
                .putExtra("kind", query("select _id from " + parentTable + " where kindtext=?", parentName))
                .putExtra("startDate", "2026/01/01")
                .putExtra("endDate", "2026/01/31")
                .putExtra("type", type);
        return Robolectric.buildActivity(KindView.class, intent).setup().get();
    }

    private static String rowText(KindView kv, int row, int viewId) {
        return text(row((ListView) kv.findViewById(R.id.prelist_kind), row), viewId);
    }

    @Test
    public void listsTotalsAddsRenamesReordersAndDeletesSubKinds() {
        String breakfast = query("select _id from kinds_table where kindstext=?", "早餐");
        // This inserts one expense of 50 under this sub-kind, inside the screen's period.
        new DatabaseHelper(app()).getDatabase().execSQL("insert into rec_table (i_money, i_date, i_type, i_kinds, i_account)"
                + " values ('50', '2026/01/10', 1, ?, 1)", new Object[] {breakfast});
        // Setting -50 keeps account 1's balance in step with that record, so it recalculates to 0
        // after the delete.
        new DatabaseHelper(app()).updateField("acc_table", 1, "accMoney", "-50");

        KindView kv = start("kind_table", "餐飲", 1);
        ListView list = (ListView) kv.findViewById(R.id.prelist_kind);
        // The parent starts with four sub-kinds, and this one is listed first.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("早餐", rowText(kv, 0, R.id.preTitle_Kind));
        assertTrue(rowText(kv, 0, R.id.preOut_Kind), rowText(kv, 0, R.id.preOut_Kind).endsWith(" 50"));

        click(kv, R.id.mBtnKind_kind);
        enterInput("宵夜");
        assertEquals(5, list.getAdapter().getCount());
        // A new sub-kind is appended as the fifth row, at index 4.
        assertEquals("宵夜", rowText(kv, 4, R.id.preTitle_Kind));

        pickRowMenu(kv, R.id.prelist_kind, 4, 0);
        enterInput("夜宵");
        assertEquals("夜宵", rowText(kv, 4, R.id.preTitle_Kind));
        assertEquals("1", query("select count(*) from kinds_table where kindstext=?", "夜宵"));

        // Reorder: the last row is dropped on the first.
        ((KindView.KindAdapter) list.getAdapter()).onItemMoved(4, 0);
        // The list is looked up again so the checks below read the list on screen after the move.
        list = (ListView) kv.findViewById(R.id.prelist_kind);
        assertEquals("夜宵", rowText(kv, 0, R.id.preTitle_Kind));

        // A sub-kind added after the reorder comes last; the list keeps the dragged order.
        click(kv, R.id.mBtnKind_kind);
        enterInput("點心");
        assertEquals("夜宵", rowText(kv, 0, R.id.preTitle_Kind));
        // There are six rows now: the moved one at index 0 and the new one at index 5.
        assertEquals("點心", rowText(kv, 5, R.id.preTitle_Kind));

        // Deleting 早餐 (now row 1) takes two confirmations, drops its record and recalculates.
        pickRowMenu(kv, R.id.prelist_kind, 1, 1);
        // Both confirmations must be accepted before the row, its record and the balance change.
        ok();
        ok();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("0", query("select count(*) from kinds_table where _id=?", breakfast));
        assertEquals("0", query("select count(*) from rec_table"));
        // Casting to real lets the recomputed balance match 0 whatever its stored text form.
        assertEquals("1", query("select count(*) from acc_table where _id=1 and cast(accMoney as real)=0"));
    }

    @Test
    public void blankNameAndLastSubKindAreRefused() {
        // The income parent has a single sub-kind, which is the case the last-sub-kind rule
        // guards.
        KindView kv = start("in_kind_table", "其他收入", 2);
        ListView list = (ListView) kv.findViewById(R.id.prelist_kind);
        assertEquals(1, list.getAdapter().getCount());

        click(kv, R.id.mBtnKind_kind);
        enterInput("");
        assertEquals(kv.getString(R.string.msg_addnull), shadowOf(dialog()).getMessage().toString());
        // The blank name leaves the count at 1.
        assertEquals(1, list.getAdapter().getCount());

        pickRowMenu(kv, R.id.prelist_kind, 0, 1);
        // Deleting the only sub-kind shows a toast and keeps its row in in_kinds_table.
        assertEquals(kv.getString(R.string.msg_delete_limit1), ShadowToast.getTextOfLatestToast());
        assertEquals("1", query("select count(*) from in_kinds_table where kindstext=?", "其他"));
    }
}
