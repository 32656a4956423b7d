package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.viewcontroller.RecordScreens.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import valneria.helper.RecordHelper;
import valneria.model.CycleRecord;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    @Test
    public void savedTemplateIsListedAppliedAndDeleted() {
        ExpenseManagerController activity = start(gridButton0());
        Fragment expense = page(activity, 1);
        ((EditText) expense.getView().findViewById(R.id.iMoney)).setText("88");
        ((EditText) expense.getView().findViewById(R.id.iRemark)).setText("lunch");

        // Save-as-template asks for a name, offering the remark.
        click(expense, R.id.btnInvoice);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(nameDialog).getView();
        assertEquals("lunch", name.getText().toString());
        name.setText("Lunch box");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        CycleRecord saved = RecordHelper.getRecords(RuntimeEnvironment.getApplication()).get(0);
        assertEquals("Lunch box", saved.name);
        assertEquals(1, saved.type);
        assertEquals("88", saved.money);

        // The list groups it under the expense header; a tap fills the expense page with it.
        ((EditText) expense.getView().findViewById(R.id.iMoney)).setText("0");
        Fragment templates = page(activity, 0);
        ListView list = (ListView) templates.getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("88", ((EditText) expense.getView().findViewById(R.id.iMoney)).getText().toString());

        // A long press offers Edit and Delete; Delete removes it at once.
        page(activity, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(RecordHelper.getRecords(RuntimeEnvironment.getApplication()).isEmpty());
    }

    private static CycleRecord template(String name, String money) {
        CycleRecord record = new CycleRecord();
        record.id = RecordHelper.nextTemplateId(RuntimeEnvironment.getApplication());
        record.name = name;
        record.money = money;
        record.type = 1;
        record.kindId = 1;
        record.subKindId = 1;
        record.accountId = 1;
        record.itemId = 1;
        new RecordHelper().saveTemplate(RuntimeEnvironment.getApplication(), record, true);
        return record;
    }

    @Test
    public void templateIsEditedInPlace() {
        template("Coffee", "60");
        ExpenseManagerController activity = start(gridButton0());
        ListView list = (ListView) page(activity, 0).getView().findViewById(R.id.listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();

        ExpenseManagerController editor = start(shadowOf(activity).getNextStartedActivityForResult().intent.getExtras());
        Fragment edit = page(editor, 0);
        EditText money = (EditText) edit.getView().findViewById(R.id.iMoney);
        assertEquals("60", money.getText().toString());
        money.setText("65");
        click(edit, R.id.btnSave_in);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Coffee", ((EditText) shadowOf(nameDialog).getView()).getText().toString());
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, RecordHelper.getRecords(RuntimeEnvironment.getApplication()).size());
        assertEquals("65", RecordHelper.getRecords(RuntimeEnvironment.getApplication()).get(0).money);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void draggingByTheHandleReordersTemplates() {
        template("First", "1");
        template("Second", "2");
        ExpenseManagerController activity = start(gridButton0());
        Fragment templates = page(activity, 0);
        click(templates, R.id.btn_edit);
        ListView list = (ListView) templates.getView().findViewById(R.id.listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Grab the second template's handle and drop it on the first one.
        View second = list.getChildAt(2);
        View handle = second.findViewById(R.id.layoutBtnSort);
        int[] offset = offsetIn(handle, second);
        int x = offset[0] + handle.getWidth() / 2;
        int y = second.getTop() + offset[1] + handle.getHeight() / 2;
        int firstY = list.getChildAt(1).getTop() + 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, firstY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, firstY, 0));
        idle();

        assertEquals("Second", RecordHelper.getRecords(RuntimeEnvironment.getApplication()).get(0).name);
        assertEquals("First", RecordHelper.getRecords(RuntimeEnvironment.getApplication()).get(1).name);
    }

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
        ExpenseManagerController activity = start(gridButton0());
        Fragment transfer = page(activity, 3);
        ((Spinner) transfer.getView().findViewById(R.id.tDest)).setSelection(1);
        ((EditText) transfer.getView().findViewById(R.id.tMoney)).setText("500");
        click(transfer, R.id.btn_templet);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Savings");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        CycleRecord saved = RecordHelper.getRecords(RuntimeEnvironment.getApplication()).get(0);
        assertEquals(3, saved.type);
        assertEquals(1, saved.accountId);
        assertEquals(dollars, saved.destAccountId);

        ((EditText) transfer.getView().findViewById(R.id.tMoney)).setText("0");
        ((Spinner) transfer.getView().findViewById(R.id.tDest)).setSelection(0);
        ListView list = (ListView) page(activity, 0).getView().findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals(3, pager(activity).getCurrentItem());
        assertEquals("500", ((EditText) transfer.getView().findViewById(R.id.tMoney)).getText().toString());
        assertEquals(1, ((Spinner) transfer.getView().findViewById(R.id.tDest)).getSelectedItemPosition());
    }
}
