/*
 * Checks the home summary list in MainFragment: four period rows, the amounts each row shows, and
 * the RecView intent a tap starts with its mode and date range. Records go straight into the
 * database before MainMenu starts, through expense or the shared addTodaysRecords. The second test
 * moves the month bounds and the week start through preferences and works out the expected ranges
 * with Calendar. The last test checks that refreshFragments updates the rows of a recreated
 * MainMenu.
 */
package valneria.viewcontroller.fragment;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import valneria.helper.database.DatabaseHelper;
import valneria.utils.DateUtils;
import valneria.viewcontroller.RecView;

/** Home summary: the four period rows of MainFragment (SummaryAdapter) and their record lists. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    @Rule
    public final Servers servers = new Servers();

    private static void expense(String money, String date) {
        // Stores an expense with the given amount and yyyy/MM/dd date; every other column is
        // fixed.
        new DatabaseHelper(app()).insertRecord(money, date, "1", "1", "1", "", "1", DateUtils.getDateString(1), "", "", "",
                "", "0", "1", "");
    }

    private static Intent tapRow(MainMenu home, ListView list, int position) {
        // Clicks the row and returns the activity the click started.
        list.performItemClick(row(list, position), position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void rowsShowRateWeightedIncomeAndExpenseAndOpenThePeriodList() {
        addTodaysRecords();
        MainMenu home = startMain();
        ListView sums = home.findViewById(R.id.sumlist);

        assertEquals(4, sums.getAdapter().getCount());
        for (int position = 0; position < 4; position++) {
            // Today's records fall inside every period, so all four rows show the same sums.
            assertEquals("+ $ 250", text(row(sums, position), R.id.fSum));
            assertEquals("- $ 500", text(row(sums, position), R.id.fIn));
        }

        Intent list = tapRow(home, sums, 2);
        assertEquals(RecView.class.getName(), list.getComponent().getClassName());
        Calendar now = Calendar.getInstance();
        // Row 2 is the month period, mode 1003, running from the 1st to the month's last day, e.g.
        // "yyyy/MM/30" in a 30-day month.
        assertEquals(1003, list.getIntExtra("mode", 0));
        assertEquals(new SimpleDateFormat("yyyy/MM/01", Locale.US).format(now.getTime()),
                list.getStringExtra("startDate"));
        assertEquals(new SimpleDateFormat("yyyy/MM/", Locale.US).format(now.getTime())
                + now.getActualMaximum(Calendar.DAY_OF_MONTH), list.getStringExtra("endDate"));
    }

    @Test
    public void monthFollowsStartAndEndDayAndWeekFollowsWeekStart() {
        // The month runs from the 25th to the 24th, and weeks start on Monday.
        prefs().edit().putString("keyStartDay", "25")
                .putString("keyEndDay", "24").putString("keyWeekStart", String.valueOf(Calendar.MONDAY)).commit();
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 25);
        Calendar before = (Calendar) start.clone();
        before.set(Calendar.DAY_OF_MONTH, 24);
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.MONTH, 1);
        // end is the 24th of the month after start; moving to the 1st first keeps the month add
        // from depending on the current day.
        end.set(Calendar.DAY_OF_MONTH, 24);
        // 40 on the 25th falls inside the period and 7 on the 24th does not, so the month row
        // shows "- $ 40".
        expense("40", day.format(start.getTime()));
        expense("7", day.format(before.getTime()));

        MainMenu home = startMain();
        ListView sums = home.findViewById(R.id.sumlist);

        // With custom start and end days, the month row's name gains the main_sum_user suffix.
        assertEquals(app().getString(R.string.main_sum3) + app().getString(R.string.main_sum_user),
                text(row(sums, 2), R.id.fName));
        assertEquals("- $ 40", text(row(sums, 2), R.id.fIn));
        Intent month = tapRow(home, sums, 2);
        assertEquals(day.format(start.getTime()), month.getStringExtra("startDate"));
        assertEquals(day.format(end.getTime()), month.getStringExtra("endDate"));

        Calendar monday = Calendar.getInstance();
        // Walks back to the latest Monday (today if it is one); the week ends six days later, on
        // Sunday.
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            monday.add(Calendar.DATE, -1);
        }
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DATE, 6);
        Intent week = tapRow(home, sums, 1);
        assertEquals(1002, week.getIntExtra("mode", 0));
        assertEquals(day.format(monday.getTime()), week.getStringExtra("startDate"));
        assertEquals(day.format(sunday.getTime()), week.getStringExtra("endDate"));
        // The week row's date text begins with that Monday as "MM/dd~".
        assertTrue(text(row(sums, 1), R.id.fDate).startsWith(new SimpleDateFormat("MM/dd", Locale.US)
                .format(monday.getTime()) + "~"));
    }

    @Test
    public void refreshAfterRecreateUpdatesTheShownHomePage() {
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        idle();
        // recreate() makes a new MainMenu instance, so home and its list are fetched from the
        // controller afterwards.
        controller.recreate();
        idle();
        MainMenu home = controller.get();
        ListView sums = home.findViewById(R.id.sumlist);
        assertEquals("- $ 0", text(row(sums, 0), R.id.fIn));

        addTodaysRecords();
        // refreshFragments must redraw the recreated activity's rows, taking the expense from "- $
        // 0" to "- $ 500".
        home.refreshFragments();
        idle();
        assertEquals("- $ 500", text(row(sums, 0), R.id.fIn));
    }
}
