/*
 * Tests the templates page, page 0 of the editor started with gridButton0(), together with
 * RecordHelper, which holds the saved CycleRecord templates. Templates are made either through the
 * editor's save-as-template buttons, which ask for a name, or directly by the template helper. The
 * tests then read RecordHelper.getRecords to check names, types, amounts, accounts and order after
 * listing, applying, editing, deleting, dragging and refusing.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valneria.helper.RecordHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.model.CycleRecord;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    @Test
    public void savedTemplateIsListedAppliedAndDeleted() {
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment expense = page(activity, 1);
        setText(expense, R.id.iMoney, "88");
        setText(expense, R.id.iRemark, "lunch");

        // Save-as-template asks for a name, offering the remark.
        click(expense, R.id.btnInvoice);
        // Here btnInvoice on the expense page acts as save-as-template; its name dialog's view is
        // the EditText, prefilled with the remark.
        AlertDialog nameDialog = dialog();
        EditText name = (EditText) shadowOf(nameDialog).getView();
        assertEquals("lunch", name.getText().toString());
        name.setText("Lunch box");
        ok(nameDialog);
        // The template keeps type 1 for an expense and the amount as the string "88".
        CycleRecord saved = RecordHelper.getRecords(app()).get(0);
        assertEquals("Lunch box", saved.name);
        assertEquals(1, saved.type);
        assertEquals("88", saved.money);

        // The list groups it under the expense header; a tap fills the expense page with it.
        setText(expense, R.id.iMoney, "0");
        // The amount was cleared first, so the 88 seen later can only come from applying the
        // template.
        Fragment templates = page(activity, 0);
        ListView list = (ListView) templates.getView().findViewById(R.id.listview);
        // The list has two rows: the expense header at 0 and the template at 1.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(row(list, 1), 1, 1);
        idle();
        // Tapping the template switches the pager to the expense page and fills it.
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("88", text(expense, R.id.iMoney));

        // A long press offers Edit and Delete; Delete removes it at once.
        page(activity, 0);
        // A null view is enough because the listener is given position 1 directly; menu item 1 is
        // Delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        pick(1);
        assertTrue(RecordHelper.getRecords(app()).isEmpty());
    }

    private static CycleRecord template(String name, String money) {
        // Builds an expense template on kind, sub-kind, account and item 1 with the next free
        // template id, saves it through RecordHelper.saveTemplate with true, and returns it so
        // callers can read the id.
        CycleRecord record = new CycleRecord();
        record.id = RecordHelper.nextTemplateId(app());
        record.name = name;
        record.money = money;
        record.type = 1;
        record.kindId = 1;
        record.subKindId = 1;
        record.accountId = 1;
        record.itemId = 1;
        new RecordHelper().saveTemplate(app(), record, true);
        return record;
    }

    @Test
    public void templateIsEditedInPlace() {
        template("Coffee", "60");
        ExpenseManagerController activity = startEditor(gridButton0());
        ListView list = (ListView) page(activity, 0).getView().findViewById(R.id.listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        // Menu item 0, Edit, starts an editor for result; a second editor is built from that
        // intent's extras and opens the template on page 0.
        pick(0);

        ExpenseManagerController editor = startEditor(shadowOf(activity).getNextStartedActivityForResult().intent.getExtras());
        Fragment edit = page(editor, 0);
        EditText money = (EditText) edit.getView().findViewById(R.id.iMoney);
        assertEquals("60", money.getText().toString());
        money.setText("65");
        click(edit, R.id.btnSave_in);
        AlertDialog nameDialog = dialog();
        // Saving the template asks for its name again, prefilled with the current one.
        assertEquals("Coffee", ((EditText) shadowOf(nameDialog).getView()).getText().toString());
        ok(nameDialog);

        // There is still one template, now at 65, so the edit replaced it rather than adding a
        // copy, and the editor finishes.
        assertEquals(1, RecordHelper.getRecords(app()).size());
        assertEquals("65", RecordHelper.getRecords(app()).get(0).money);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void draggingByTheHandleReordersTemplates() {
        template("First", "1");
        template("Second", "2");
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment templates = page(activity, 0);
        // btn_edit puts the list in sort mode, where the rows show their drag handles.
        click(templates, R.id.btn_edit);
        ListView list = (ListView) templates.getView().findViewById(R.id.listview);
        // Measuring and laying out the list at 480 x 800 gives its rows real bounds, and the touch
        // coordinates below are computed from those bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Grab the second template's handle and drop it on the first one.
        View second = list.getChildAt(2);
        View handle = second.findViewById(R.id.layoutBtnSort);
        // Child 0 is the header, so child 2 is Second and child 1 is First; the press lands on the
        // centre of the handle in list coordinates.
        int[] offset = offsetIn(handle, second);
        int x = offset[0] + handle.getWidth() / 2;
        int y = second.getTop() + offset[1] + handle.getHeight() / 2;
        // The drop point is 2 pixels into First's row.
        int firstY = list.getChildAt(1).getTop() + 2;
        // A down on the handle, a move onto First and an up there make one drag, after which the
        // saved order has Second before First.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, firstY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, firstY, 0));
        idle();

        assertEquals("Second", RecordHelper.getRecords(app()).get(0).name);
        assertEquals("First", RecordHelper.getRecords(app()).get(1).name);
    }

    /**
     * Adds up the left and top of view and of each parent until ancestor is reached, giving view's
     * position in ancestor's coordinates; view has to lie inside ancestor for the walk to stop.
     */
    private static int[] offsetIn(View view, View ancestor) {
        int[] offset = new int[2];
        for (View v = view; v != ancestor; v = (View) v.getParent()) {
            offset[0] += v.getLeft();
            offset[1] += v.getTop();
        }
        return offset;
    }

    @Test
    public void transferTemplateKeepsBothAccountsAndFillsTransferPage() {
        long dollars = addAccount("USD", "30", "0");
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment transfer = page(activity, 3);
        ((Spinner) transfer.getView().findViewById(R.id.tDest)).setSelection(1);
        // tDest position 1 is the USD account just added, so the transfer runs from account 1 to
        // it.
        setText(transfer, R.id.tMoney, "500");
        click(transfer, R.id.btn_templet);
        AlertDialog nameDialog = dialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Savings");
        ok(nameDialog);
        CycleRecord saved = RecordHelper.getRecords(app()).get(0);
        // A transfer template has type 3 and keeps both the source account 1 and the destination
        // id.
        assertEquals(3, saved.type);
        assertEquals(1, saved.accountId);
        assertEquals(dollars, saved.destAccountId);

        // The page is reset to 0 and destination 0 so that the 500 and destination position 1 seen
        // afterwards can only come from the template.
        setText(transfer, R.id.tMoney, "0");
        ((Spinner) transfer.getView().findViewById(R.id.tDest)).setSelection(0);
        ListView list = (ListView) page(activity, 0).getView().findViewById(R.id.listview);
        list.performItemClick(row(list, 1), 1, 1);
        idle();
        assertEquals(3, pager(activity).getCurrentItem());
        assertEquals("500", text(transfer, R.id.tMoney));
        assertEquals(1, ((Spinner) transfer.getView().findViewById(R.id.tDest)).getSelectedItemPosition());
    }

    @Test
    public void templateFromAnEditedTransferLeavesTheTemplateWithItsRowIdAlone() {
        long dollars = addAccount("USD", "30", "0");
        DatabaseHelper db = new DatabaseHelper(app());
        // These are the outgoing leg of a transfer and its incoming USD leg of 33.33, which is
        // 1000 / 30 rounded.
        db.insertRecord("1000", "2024/05/01", "0", "0", "1", "move", "1", "2024/05/01 10:00:00", "", "", "", "", "1", "1", "");
        db.insertRecord("33.33", "2024/05/01", "0", "0", Long.toString(dollars), "move", "1", "2024/05/01 10:00:00", "", "", "", "",
                "1", "30");
        String id = query("select _id from rec_table where i_money='1000'");
        // The Coffee template's id equals the transfer's row id, which is the clash the test
        // checks.
        assertEquals(id, Integer.toString(template("Coffee", "60").id));

        // The transfer opened for editing from the record list.
        Bundle extras = new Bundle();
        extras.putString("mode", "1");
        extras.putString("modeid", id);
        extras.putInt("modeType", 3);
        // Edited transfers open on page 0; saving a template from one adds Savings after Coffee
        // and leaves Coffee as it was.
        Fragment transfer = page(startEditor(extras), 0);
        click(transfer, R.id.btn_templet);
        AlertDialog nameDialog = dialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Savings");
        ok(nameDialog);

        assertEquals(2, RecordHelper.getRecords(app()).size());
        assertEquals("Coffee", RecordHelper.getRecords(app()).get(0).name);
        assertEquals("Savings", RecordHelper.getRecords(app()).get(1).name);
    }

    @Test
    public void templateOfAKindWithoutSubKindsIsRefused() {
        // Gifts is added with no sub-kinds and is the last kind in the spinner.
        new DatabaseHelper(app()).addKind("Gifts", "k1");
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment expense = page(activity, 1);
        Spinner kind = (Spinner) expense.getView().findViewById(R.id.iKind);
        kind.setSelection(kind.getAdapter().getCount() - 1);
        idle();
        setText(expense, R.id.iMoney, "88");

        click(expense, R.id.btnInvoice);
        // Saving a template for it shows the in_hint3 toast and stores nothing.
        assertEquals(activity.getString(R.string.in_hint3), ShadowToast.getTextOfLatestToast());
        assertTrue(RecordHelper.getRecords(app()).isEmpty());
    }
}
