/*
 * Checks the calendar page shown in MainMenu: the month grid with per-day totals, the list and
 * total of a tapped day, adding a record on a chosen day, and month navigation. setUp stores a 100
 * record and a 250 record dated today, so today's cell shows both amounts and the day total is
 * +$150 (250 − 100). cellOf finds day cells by their two-digit label. After taps the grid is read
 * from the layout again before the next lookup. The add tests read the date from the
 * ExpenseManagerController intent that gets started.
 */
package valneria.viewcontroller.fragment;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import valneria.helper.database.DatabaseHelper;
import valneria.utils.DateUtils;
import valneria.viewcontroller.ExpenseManagerController;

/** Calendar page (CalendarFragment, MainMenu pager page 2): month grid, a day's records, add on a day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics, so the whole month grid is laid out
public class CalendarFragmentTest {
    /**
     * Supplies the servers the app reaches while MainMenu starts.
     */
    @Rule
    public final Servers servers = new Servers();

    @Before
    public void setUp() {
        // display mode 1: each day shows its amounts
        prefs().edit().putString("keyCalendarDisplay", "1").commit();
        DatabaseHelper db = new DatabaseHelper(app());
        String today = DateUtils.getDayDate(0);
        // Both records are dated today; per the assertions below the first counts as an expense
        // and the second as income.
        db.insertRecord("100", today, "1", "1", "1", "lunch", "1", "2000/01/01 10:00:00", "", "", "", "", "0", "1", "");
        db.insertRecord("250", today, "1", "1", "1", "salary", "1", "2000/01/01 11:00:00", "", "", "", "", "0", "1");
        db.close();
    }

    private static int cellOf(GridView grid, String day) {
        // Children 0 to 6 are the weekday header cells, so the search starts at 7 and returns -1
        // when no cell carries the label.
        for (int i = 7; i < grid.getChildCount(); i++) {
            if (day.equals(text(grid.getChildAt(i), R.id.DayText))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void gridShowsDayTotalsAndADayTapListsItsRecords() {
        MainMenu home = startMain();
        GridView grid = home.findViewById(R.id.gridview);
        Calendar now = Calendar.getInstance();
        // Day labels are zero-padded, so the 5th is "05".
        String day = String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
        int cell = cellOf(grid, day);

        assertEquals("-$100", text(grid.getChildAt(cell), R.id.DayOut));
        assertEquals("+$250", text(grid.getChildAt(cell), R.id.DayIn));
        // monlist is split on commas and indexed by Calendar.MONTH, which counts from 0 for the
        // first month.
        assertEquals(app().getResources().getString(R.string.monlist).split(",")[now.get(Calendar.MONTH)],
                text(home.findViewById(R.id.bg_calendar), R.id.cal_queryRange));

        // Tapping the day lists its two records and totals them: 250 − 100 shows as "+$150".
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        idle();
        ListView records = home.findViewById(R.id.cal_reclist);
        assertEquals(2, records.getAdapter().getCount());
        assertEquals(app().getString(R.string.pre_total) + "+$150", text(home.findViewById(R.id.bottom), R.id.text_money));

        // long press a day: add an expense on that day
        grid = home.findViewById(R.id.gridview);
        // The grid was fetched again from the layout just above, so this search runs on the grid
        // now shown.
        cell = cellOf(grid, "01");
        // A long press on the 1st opens a menu; item 0 starts the editor in mode 1 with that day
        // of the shown month.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(cell), cell, 0);
        pick(0);
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(ExpenseManagerController.class.getName(), add.getComponent().getClassName());
        // substring(0, 8) keeps the "yyyy/MM/" prefix of the shown month, so the expected date is
        // that month's "/01".
        assertEquals(DateUtils.getMonthDate(app(), 2).substring(0, 8) + "01", add.getStringExtra("exdate"));
        assertEquals(1, add.getIntExtra("modeType", 0));

        // a record's long-press menu deletes it after confirming
        records.getOnItemLongClickListener().onItemLongClick(records, records.getChildAt(0), 0, 0);
        // Item 2 of a record's long-press menu deletes it; ok() confirms, and the list drops from
        // 2 records to 1.
        pick(2);
        ok();
        assertEquals(1, records.getAdapter().getCount());

        home.findViewById(R.id.mBtnNextMonth).performClick();
        // Calendar's month add rolls December over into January, the same step one press of the
        // next-month button makes.
        now.add(Calendar.MONTH, 1);
        assertEquals(app().getResources().getString(R.string.monlist).split(",")[now.get(Calendar.MONTH)],
                text(home.findViewById(R.id.bg_calendar), R.id.cal_queryRange));
    }

    @Test
    public void aWeekdayHeaderTapKeepsTheTappedDayForAdd() {
        MainMenu home = startMain();
        GridView grid = home.findViewById(R.id.gridview);
        // The 15th exists in every month, so the cell is found whatever month is shown.
        int cell = cellOf(grid, "15");
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        idle();
        grid = home.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(1), 1, 0); // the header cell of the second weekday
        idle();

        // Tapping the header must leave the chosen day alone, so add still carries the 15th.
        click(home, R.id.mBtnCalAdd);
        pick(0);
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(DateUtils.getMonthDate(app(), 2).substring(0, 8) + "15", add.getStringExtra("exdate"));
    }

    @Test
    public void afterAMonthChangeAddTakesTodayInTheShownMonthAndTodaysTotalStays() {
        MainMenu home = startMain();
        GridView grid = home.findViewById(R.id.gridview);
        String today = String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // Picks a day other than today, so the next check can tell the tapped day apart from
        // today.
        int cell = cellOf(grid, today.equals("15") ? "16" : "15");
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        idle();
        home.findViewById(R.id.mBtnNextMonth).performClick();
        idle();

        click(home, R.id.mBtnCalAdd);
        pick(0);
        Intent add = shadowOf(home).getNextStartedActivity();
        // After moving to the next month, add carries today's day number within the shown month,
        // not the day tapped before.
        assertEquals(DateUtils.getMonthDate(app(), 2, 1).substring(0, 8) + today, add.getStringExtra("exdate"));

        // Returning RESULT_OK must not disturb today's total, which still reads +$150.
        shadowOf(home).receiveResult(add, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(app().getString(R.string.pre_total) + "+$150", text(home.findViewById(R.id.bottom), R.id.text_money));
    }

    @Test
    public void aDayCellBoundAgainKeepsItsNumber() {
        MainMenu home = startMain();
        GridView grid = home.findViewById(R.id.gridview);
        String day = String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        int cell = cellOf(grid, day);

        // A fresh view for the same position, made without a recycled view, must show the same day
        // label and expense as the one on screen.
        View again = grid.getAdapter().getView(cell, null, grid);
        assertEquals(day, text(again, R.id.DayText));
        assertEquals("-$100", text(again, R.id.DayOut));
    }
}
