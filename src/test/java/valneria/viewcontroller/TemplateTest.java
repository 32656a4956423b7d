package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.viewcontroller.RecordScreens.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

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
}
