package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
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
import valneria.utils.DateUtils;

/** Pie chart (home grid button 3): the month's kinds, their sub-kinds, then the records. */
@RunWith(RobolectricTestRunner.class)
public class PieChartTest {

    private Context context;
    private MainMenu home;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Pref_FirstUse", 1)
                .putString("keyLang", "zh-TW").commit();
        DatabaseHelper db = new DatabaseHelper(context);
        db.addAccount("USD", "30", "", "m1", "0"); // account 2, rate 30
        String today = DateUtils.getDayDate(0);
        // kind 1: sub-kind 1 100, sub-kind 2 10 USD (= 300); kind 2: 100
        db.insertRecord("100", today, "1", "1", "1", "", "1", "2000/01/01 10:00:00", "", "", "", "", "0", "1", "");
        db.insertRecord("10", today, "1", "2", "2", "", "1", "2000/01/01 11:00:00", "", "", "", "", "0", "30", "");
        db.insertRecord("100", today, "2", "5", "1", "", "1", "2000/01/01 12:00:00", "", "", "", "", "0", "1", "");
        db.close();
        home = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home grid button 3, then the chart menu's item. */
    private Intent chartMenu(int item) {
        GridView grid = home.findViewById(R.id.myGrid);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(home).getNextStartedActivity();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String total(String amount) {
        return context.getString(R.string.pie_total) + " $ " + amount;
    }

    @Test
    public void monthPieListsKindsThenSubKindsThenRecords() {
        PieChart kinds = Robolectric.buildActivity(PieChart.class, chartMenu(0)).setup().get();
        ListView rows = kinds.findViewById(R.id.chartlist);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("餐飲 (80%)", text(row(rows, 0), R.id.chartTitle));
        assertEquals(total("400"), text(row(rows, 0), R.id.chartOut));
        assertEquals("交通 (20%)", text(row(rows, 1), R.id.chartTitle));
        assertEquals(total("500"), text(kinds.getWindow().getDecorView(), R.id.text_total));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        PieChart subKinds = Robolectric.buildActivity(PieChart.class, shadowOf(kinds).getNextStartedActivity())
                .setup().get();
        rows = subKinds.findViewById(R.id.chartlist);
        assertEquals("早餐 (25%)", text(row(rows, 0), R.id.chartTitle));
        assertEquals("午餐 (75%)", text(row(rows, 1), R.id.chartTitle));
        assertEquals(total("300"), text(row(rows, 1), R.id.chartOut));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent records = shadowOf(subKinds).getNextStartedActivity();
        assertEquals(RecView.class.getName(), records.getComponent().getClassName());
        RecView list = Robolectric.buildActivity(RecView.class, records).setup().get();
        assertEquals(context.getString(R.string.rec_total) + "$ -300",
                ((TextView) list.findViewById(R.id.totalRec)).getText().toString());
    }

    @Test
    public void yearPieStaysBehindTheUpgradeGate() {
        assertNull(chartMenu(3));
        assertEquals(context.getString(R.string.buyex_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
