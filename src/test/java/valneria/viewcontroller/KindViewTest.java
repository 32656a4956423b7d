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

import org.robolectric.RuntimeEnvironment;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import valneria.helper.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class KindViewTest {

    /** Starts the screen as the budget screen does, for the parent kind with this name. */
    private static KindView start(String parentTable, String parentName, int type) {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, KindView.class)
                .putExtra("kind", "" + id(ctx, "select _id from " + parentTable + " where kindtext=?", parentName))
                .putExtra("startDate", "2026/01/01")
                .putExtra("endDate", "2026/01/31")
                .putExtra("type", type);
        return Robolectric.buildActivity(KindView.class, intent).setup().get();
    }

    private static int id(Context ctx, String sql, String... args) {
        Cursor c = new DatabaseHelper(ctx).getDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void addSubKind(KindView kv, String name) {
        kv.findViewById(R.id.mBtnKind_kind).performClick();
        idle();
        AlertDialog d = latest();
        ((EditText) d.findViewById(R.id.input)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void rowOption(KindView kv, int row, int option) {
        ListView list = (ListView) kv.findViewById(R.id.prelist_kind);
        list.performItemClick(null, row, row);
        idle();
        shadowOf(latest()).clickOnItem(option);
        idle();
    }

    private static String rowText(KindView kv, int row, int viewId) {
        ListView list = (ListView) kv.findViewById(R.id.prelist_kind);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsTotalsAddsRenamesReordersAndDeletesSubKinds() {
        Context ctx = RuntimeEnvironment.getApplication();
        int breakfast = id(ctx, "select _id from kinds_table where kindstext=?", "早餐");
        ContentValues rec = new ContentValues();
        rec.put("i_money", "50");
        rec.put("i_date", "2026/01/10");
        rec.put("i_type", 1);
        rec.put("i_kinds", breakfast);
        rec.put("i_account", 1);
        new DatabaseHelper(ctx).getDatabase().insert("rec_table", null, rec);
        new DatabaseHelper(ctx).updateField("acc_table", 1, "accMoney", "-50");

        KindView kv = start("kind_table", "餐飲", 1);
        ListView list = (ListView) kv.findViewById(R.id.prelist_kind);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("早餐", rowText(kv, 0, R.id.preTitle_Kind));
        assertTrue(rowText(kv, 0, R.id.preOut_Kind), rowText(kv, 0, R.id.preOut_Kind).endsWith(" 50"));

        addSubKind(kv, "宵夜");
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("宵夜", rowText(kv, 4, R.id.preTitle_Kind));

        rowOption(kv, 4, 0);
        ((EditText) latest().findViewById(R.id.input)).setText("夜宵");
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("夜宵", rowText(kv, 4, R.id.preTitle_Kind));
        assertEquals(1, id(ctx, "select count(*) from kinds_table where kindstext=?", "夜宵"));

        // Reorder: the last row is dropped on the first.
        ((KindView.KindAdapter) list.getAdapter()).onItemMoved(4, 0);
        list = (ListView) kv.findViewById(R.id.prelist_kind);
        assertEquals("夜宵", rowText(kv, 0, R.id.preTitle_Kind));

        // Deleting 早餐 (now row 1) takes two confirmations, drops its record and recalculates.
        rowOption(kv, 1, 1);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(0, id(ctx, "select count(*) from kinds_table where _id=?", "" + breakfast));
        assertEquals(0, id(ctx, "select count(*) from rec_table"));
        assertEquals(1, id(ctx, "select count(*) from acc_table where _id=1 and cast(accMoney as real)=0"));
    }

    @Test
    public void blankNameAndLastSubKindAreRefused() {
        Context ctx = RuntimeEnvironment.getApplication();
        KindView kv = start("in_kind_table", "其他收入", 2);
        ListView list = (ListView) kv.findViewById(R.id.prelist_kind);
        assertEquals(1, list.getAdapter().getCount());

        addSubKind(kv, "");
        assertEquals(kv.getString(R.string.msg_addnull), shadowOf(latest()).getMessage().toString());
        assertEquals(1, list.getAdapter().getCount());

        rowOption(kv, 0, 1);
        assertEquals(kv.getString(R.string.msg_delete_limit1), ShadowToast.getTextOfLatestToast());
        assertEquals(1, id(ctx, "select count(*) from in_kinds_table where kindstext=?", "其他"));
    }
}
