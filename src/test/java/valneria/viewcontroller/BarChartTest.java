/*
 * Drives the bar chart from the home grid's fourth button. It opens a year shown by month, then a
 * month shown by day, then balance mode, then paging from January to February. setUp adds today's
 * records, so the current month's row and today's row carry all the totals. Every move in the
 * chart starts a new BarChart. The test takes the intent Robolectric recorded and builds that
 * activity itself, because a started activity is not run on its own.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import valneria.utils.DateUtils;

/** Bar chart (home grid button 3): monthly totals of a year, daily totals of a month. */
@RunWith(RobolectricTestRunner.class)
public class BarChartTest {
    @Rule
    public final Servers servers = new Servers();

    @Before
    public void setUp() {
        // The assertions below imply 500 of expense and, from the balance of -250, 250 of income,
        // all dated today.
        addTodaysRecords();
    }

    /** Taps a month row; past the "buy EX" notice (Skip) it opens that month by day. */
    private static BarChart openMonth(BarChart year, int month) {
        ListView rows = year.findViewById(R.id.barchartlist);
        // The month index serves as both position and id, so month 0 is January's row.
        rows.performItemClick(row(rows, month), month, month);
        // The negative button is Skip on the notice that comes before the month opens.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return Robolectric.buildActivity(BarChart.class, shadowOf(year).getNextStartedActivity()).setup().get();
    }

    @Test
    public void yearByMonthThenMonthByDayWithPeriodsAndModes() {
        MainMenu home = startMain();
        GridView grid = home.findViewById(R.id.myGrid);
        // Child 3 is the fourth grid button; pick(1) takes the second choice of the list it opens,
        // which leads to the year chart.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        pick(1);
        BarChart year = Robolectric.buildActivity(BarChart.class, shadowOf(home).getNextStartedActivity())
                .setup().get();

        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        ListView rows = year.findViewById(R.id.barchartlist);
        // There is one row per month, indexed like Calendar.MONTH from 0, so March is row 2.
        assertEquals(12, rows.getAdapter().getCount());
        String total = app().getString(R.string.pie_total) + " $ ";
        // 100% because every record of the year falls in the current month.
        assertEquals(DateUtils.getMonthDate(app(), 1) + " (100%)", text(row(rows, month), R.id.barchartTitle));
        assertEquals(total + "500", text(row(rows, month), R.id.barchartOut));

        BarChart days = openMonth(year, month);
        rows = days.findViewById(R.id.barchartlist);
        // There is one row per day of the current month, for example 29 in a leap-year February.
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), rows.getAdapter().getCount());
        // Rows start at 0, so the 15th of the month is row 14.
        int today = now.get(Calendar.DAY_OF_MONTH) - 1;
        assertEquals(DateUtils.getDayDate(0) + " (100%)", text(row(rows, today), R.id.barchartTitle));
        assertEquals(total + "500", text(row(rows, today), R.id.barchartOut));

        // balance mode: income - expense
        ((RadioGroup) days.findViewById(R.id.segmented_control)).check(R.id.opt_3);
        // Checking the third segment starts a fresh BarChart instead of redrawing this one.
        BarChart balance = Robolectric.buildActivity(BarChart.class, shadowOf(days).getNextStartedActivity())
                .setup().get();
        rows = balance.findViewById(R.id.barchartlist);
        assertEquals(total + "-250", text(row(rows, today), R.id.barchartOut));

        // January by day pages on to February of the same year
        BarChart january = openMonth(year, 0);
        // Paging forward from January by day asks for February's chart, with startDate formatted
        // yyyy/MM/dd.
        january.findViewById(R.id.barchart_next).performClick();
        assertEquals(now.get(Calendar.YEAR) + "/02/01",
                shadowOf(january).getNextStartedActivity().getStringExtra("startDate"));
    }
}
