/*
 * Robolectric tests for the pie chart reached from the home grid. One test drills from the month's
 * kinds to one kind's sub-kinds and then to its records, and the other checks the upgrade gate on
 * the year chart. setUp adds the shared records and starts MainMenu. chartMenu clicks grid cell 3,
 * picks a menu item and returns the activity that started, or null when none did. Each level is
 * built from the intent that the level above started.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pie chart (home grid button 3): the month's kinds, their sub-kinds, then the records. */
@RunWith(RobolectricTestRunner.class)
public class PieChartTest {
    @Rule
    public final Servers servers = new Servers();

    private MainMenu home;

    @Before
    public void setUp() {
        // These records supply the figures checked below: 400 under one kind and 100 under
        // another, split 100 and 300 inside the first.
        addTodaysRecords();
        home = startMain();
    }

    /** Home grid button 3, then the chart menu's item. */
    private Intent chartMenu(int item) {
        GridView grid = home.findViewById(R.id.myGrid);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        pick(item);
        return shadowOf(home).getNextStartedActivity();
    }

    private String total(String amount) {
        // Totals are shown as the pie_total label, then " $ ", then the amount.
        return app().getString(R.string.pie_total) + " $ " + amount;
    }

    @Test
    public void monthPieListsKindsThenSubKindsThenRecords() {
        PieChart kinds = Robolectric.buildActivity(PieChart.class, chartMenu(0)).setup().get();
        ListView rows = kinds.findViewById(R.id.chartlist);
        assertEquals(2, rows.getAdapter().getCount());
        // Of the 500 spent, 400 is 80% and the other 100 is 20%.
        assertEquals("餐飲 (80%)", text(row(rows, 0), R.id.chartTitle));
        assertEquals(total("400"), text(row(rows, 0), R.id.chartOut));
        assertEquals("交通 (20%)", text(row(rows, 1), R.id.chartTitle));
        assertEquals(total("500"), text(kinds, R.id.text_total));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        PieChart subKinds = Robolectric.buildActivity(PieChart.class, shadowOf(kinds).getNextStartedActivity())
                .setup().get();
        rows = subKinds.findViewById(R.id.chartlist);
        // Within the 400, 100 is 25% and 300 is 75%.
        assertEquals("早餐 (25%)", text(row(rows, 0), R.id.chartTitle));
        assertEquals("午餐 (75%)", text(row(rows, 1), R.id.chartTitle));
        assertEquals(total("300"), text(row(rows, 1), R.id.chartOut));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent records = shadowOf(subKinds).getNextStartedActivity();
        assertEquals(RecView.class.getName(), records.getComponent().getClassName());
        RecView list = Robolectric.buildActivity(RecView.class, records).setup().get();
        // The record list shows the 300 spent as -300.
        assertEquals(app().getString(R.string.rec_total) + "$ -300",
                ((TextView) list.findViewById(R.id.totalRec)).getText().toString());
    }

    @Test
    public void yearPieStaysBehindTheUpgradeGate() {
        // No activity starts, and the upgrade dialog opens instead.
        assertNull(chartMenu(3));
        assertEquals(app().getString(R.string.buyex_title),
                shadowOf(dialog()).getTitle().toString());
    }
}
