package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valneria.model.Kind;

/** Budget (PreView, home grid button 2): each kind's budget against what was spent, and the month budget. */
@RunWith(RobolectricTestRunner.class)
public class PreViewTest {
    @Rule
    public final Servers servers = new Servers();

    @Before
    public void setUp() {
        addTodaysRecords();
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
        AlertDialog calculator = dialog();
        ((EditText) calculator.findViewById(R.id.panel)).setText(amount);
        ok(calculator);
    }

    @Test
    public void kindBudgetsAgainstSpendingAndTheMonthBudgetLeft() {
        MainMenu home = startMain();
        GridView grid = home.findViewById(R.id.myGrid);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent intent = shadowOf(home).getNextStartedActivity();
        PreView budget = Robolectric.buildActivity(PreView.class, intent).setup().get();

        ListView rows = budget.findViewById(R.id.prelist);
        int row = rowOfKind(rows, 1);
        View kind = row(rows, row);
        assertEquals("- $ 400", text(kind, R.id.preOut));
        assertEquals("500", text(budget, R.id.budget_expense));

        // set kind 1's budget with the calculator (row menu item 3)
        rows.performItemClick(rows.getChildAt(row), row, row);
        pick(3);
        calculate("1000");
        kind = row(rows, row);
        assertEquals(app().getString(R.string.pre_value1) + " $ 1,000", text(kind, R.id.preMoney));
        assertEquals("1000", query("select preMoney from kind_table where _id=1"));
        // the month budget is raised to the kinds' sum: 1000 - 500 left
        assertEquals("1,000", ((EditText) budget.findViewById(R.id.input_budget)).getText().toString());
        assertEquals("500", text(budget, R.id.budget_last));

        // a month budget below the kinds' sum is refused
        budget.findViewById(R.id.input_budget).performClick();
        calculate("500");
        assertEquals("500", text(budget, R.id.budget_last));
        budget.findViewById(R.id.input_budget).performClick();
        calculate("2000");
        assertEquals("1,500", text(budget, R.id.budget_last));
        assertEquals(2000f, prefs().getFloat("keyBudgetMonth", 0), 0);

        // opened again, the screen reads back what it stored
        PreView again = Robolectric.buildActivity(PreView.class, intent).setup().get();
        rows = again.findViewById(R.id.prelist);
        kind = rows.getAdapter().getView(rowOfKind(rows, 1), null, rows);
        assertEquals(app().getString(R.string.pre_value1) + " $ 1,000", text(kind, R.id.preMoney));
        assertEquals("1,500", text(again, R.id.budget_last));
    }
}
