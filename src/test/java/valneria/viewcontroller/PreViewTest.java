package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import valneria.helper.database.DatabaseHelper;
import valneria.model.Kind;
import valneria.utils.DateUtils;

/** Budget (PreView, home grid button 2): each kind's budget against what was spent, and the month budget. */
@RunWith(RobolectricTestRunner.class)
public class PreViewTest {

    private Context context;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Pref_FirstUse", 1)
                .putString("keyLang", "zh-TW").commit();
        db = new DatabaseHelper(context);
        db.addAccount("USD", "30", "", "m1", "0"); // account 2, rate 30
        String today = DateUtils.getDayDate(0);
        // kind 1: 100 cash + 10 USD (= 300); kind 2: 50
        db.insertRecord("100", today, "1", "1", "1", "", "1", "2000/01/01 10:00:00", "", "", "", "", "0", "1", "");
        db.insertRecord("10", today, "1", "2", "2", "", "1", "2000/01/01 11:00:00", "", "", "", "", "0", "30", "");
        db.insertRecord("50", today, "2", "5", "1", "", "1", "2000/01/01 12:00:00", "", "", "", "", "0", "1", "");
        db.close();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int rowOfKind(ListView rows, int kindId) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((Kind) rows.getAdapter().getItem(i)).id == kindId) {
                return i;
            }
        }
        return -1;
    }

    /** Types the amount into the calculator dialog shown last and presses OK. */
    private static void calculate(String amount) {
        AlertDialog calculator = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) calculator.findViewById(R.id.panel)).setText(amount);
        calculator.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kindBudgetsAgainstSpendingAndTheMonthBudgetLeft() {
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.myGrid);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent intent = shadowOf(home).getNextStartedActivity();
        PreView budget = Robolectric.buildActivity(PreView.class, intent).setup().get();

        ListView rows = budget.findViewById(R.id.prelist);
        int row = rowOfKind(rows, 1);
        View kind = rows.getAdapter().getView(row, null, rows);
        assertEquals("- $ 400", text(kind, R.id.preOut));
        assertEquals("450", text(budget.getWindow().getDecorView(), R.id.budget_expense));

        // set kind 1's budget with the calculator (row menu item 3)
        rows.performItemClick(rows.getChildAt(row), row, row);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        calculate("1000");
        kind = rows.getAdapter().getView(row, null, rows);
        assertEquals(context.getString(R.string.pre_value1) + " $ 1,000", text(kind, R.id.preMoney));
        Cursor c = db.getDatabase().rawQuery("select preMoney from kind_table where _id=1", null);
        c.moveToFirst();
        assertEquals("1000", c.getString(0));
        c.close();
        // the month budget is raised to the kinds' sum: 1000 - 450 left
        assertEquals("1,000", ((EditText) budget.findViewById(R.id.input_budget)).getText().toString());
        assertEquals("550", text(budget.getWindow().getDecorView(), R.id.budget_last));

        // a month budget below the kinds' sum is refused
        budget.findViewById(R.id.input_budget).performClick();
        calculate("500");
        assertEquals("550", text(budget.getWindow().getDecorView(), R.id.budget_last));
        budget.findViewById(R.id.input_budget).performClick();
        calculate("2000");
        assertEquals("1,550", text(budget.getWindow().getDecorView(), R.id.budget_last));
        assertEquals(2000f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("keyBudgetMonth", 0), 0);

        // opened again, the screen reads back what it stored
        PreView again = Robolectric.buildActivity(PreView.class, intent).setup().get();
        rows = again.findViewById(R.id.prelist);
        kind = rows.getAdapter().getView(rowOfKind(rows, 1), null, rows);
        assertEquals(context.getString(R.string.pre_value1) + " $ 1,000", text(kind, R.id.preMoney));
        assertEquals("1,550", text(again.getWindow().getDecorView(), R.id.budget_last));
    }
}
