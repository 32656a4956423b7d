package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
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

import java.util.Calendar;

import valneria.helper.database.DatabaseHelper;
import valneria.utils.DateUtils;

/** Bar chart (home grid button 3): monthly totals of a year, daily totals of a month. */
@RunWith(RobolectricTestRunner.class)
public class BarChartTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Pref_FirstUse", 1)
                .putString("keyLang", "zh-TW").commit();
        DatabaseHelper db = new DatabaseHelper(context);
        db.addAccount("USD", "30", "", "m1", "0"); // account 2, rate 30
        String today = DateUtils.getDayDate(0);
        db.insertRecord("100", today, "1", "1", "1", "", "1", "2000/01/01 10:00:00", "", "", "", "", "0", "1", "");
        db.insertRecord("10", today, "1", "2", "2", "", "1", "2000/01/01 11:00:00", "", "", "", "", "0", "30", "");
        db.insertRecord("250", today, "1", "1", "1", "", "1", "2000/01/01 12:00:00", "", "", "", "", "0", "1");
        db.close();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a month row; past the "buy EX" notice (Skip) it opens that month by day. */
    private static BarChart openMonth(BarChart year, int month) {
        ListView rows = year.findViewById(R.id.barchartlist);
        rows.performItemClick(row(rows, month), month, month);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(BarChart.class, shadowOf(year).getNextStartedActivity()).setup().get();
    }

    @Test
    public void yearByMonthThenMonthByDayWithPeriodsAndModes() {
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.myGrid);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        BarChart year = Robolectric.buildActivity(BarChart.class, shadowOf(home).getNextStartedActivity())
                .setup().get();

        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        ListView rows = year.findViewById(R.id.barchartlist);
        assertEquals(12, rows.getAdapter().getCount());
        String total = context.getString(R.string.pie_total) + " $ ";
        assertEquals(DateUtils.getMonthDate(context, 1) + " (100%)", text(row(rows, month), R.id.barchartTitle));
        assertEquals(total + "400", text(row(rows, month), R.id.barchartOut));

        BarChart days = openMonth(year, month);
        rows = days.findViewById(R.id.barchartlist);
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), rows.getAdapter().getCount());
        int today = now.get(Calendar.DAY_OF_MONTH) - 1;
        assertEquals(DateUtils.getDayDate(0) + " (100%)", text(row(rows, today), R.id.barchartTitle));
        assertEquals(total + "400", text(row(rows, today), R.id.barchartOut));

        // balance mode: income - expense
        ((RadioGroup) days.findViewById(R.id.segmented_control)).check(R.id.opt_3);
        BarChart balance = Robolectric.buildActivity(BarChart.class, shadowOf(days).getNextStartedActivity())
                .setup().get();
        rows = balance.findViewById(R.id.barchartlist);
        assertEquals(total + "-150", text(row(rows, today), R.id.barchartOut));

        // January by day pages on to February of the same year
        BarChart january = openMonth(year, 0);
        january.findViewById(R.id.barchart_next).performClick();
        assertEquals(now.get(Calendar.YEAR) + "/02/01",
                shadowOf(january).getNextStartedActivity().getStringExtra("startDate"));
    }
}
