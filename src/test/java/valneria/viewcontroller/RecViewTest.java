/*
 * Drives the record list screen under Robolectric against four records that setUp writes, checking
 * the shown count and net total, row taps and long-press menu items, the fling to the next period,
 * and the search dialog's filters. A test reaches the screen in one of two ways: through the home
 * screen's first summary row, which starts it for today, or directly with a "wedget" extra, which
 * makes it open its search dialog first. Totals are compared as the grouped strings the screen
 * shows, so the USD rate of 30 from setUp feeds straight into them.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import valneria.helper.database.DatabaseHelper;
import valneria.utils.DateUtils;

/** Record list (RecView): a period's records, totals, row menu, swipe and the search filters. */
@RunWith(RobolectricTestRunner.class)
public class RecViewTest {
    @Rule
    public final Servers servers = new Servers();

    /**
     * Three of the four records are dated today, so the today list shows 3; the fourth, dated
     * 2000/01/01, is only reached by the search test, whose range starts on that day.
     */
    @Before
    public void setUp() {
        String today = DateUtils.getDayDate(0);
        DatabaseHelper db = new DatabaseHelper(app());
        db.addAccount("USD", "30", "", "m1", "0"); // account 2, rate 30
        // expense kind 1 / sub-kind 1 on cash, with an invoice; expense kind 2 on USD with a place;
        // income kind 1 on cash; an expense long before this month.
        db.insertRecord("100", today, "1", "1", "1", "lunch", "1", "2000/01/01 10:00:00", "", "AB12345678", "", "",
                "0", "1", "");
        db.insertRecord("10", today, "2", "5", "2", "taxi", "1", "2000/01/01 11:00:00", "", "", "25.03, 121.56", "",
                "0", "30", "");
        db.insertRecord("2500", today, "1", "1", "1", "salary", "1", "2000/01/01 12:00:00", "", "", "", "", "0", "1");
        db.insertRecord("5", "2000/01/01", "1", "1", "1", "lunch box", "1", "2000/01/01 13:00:00", "", "", "", "",
                "0", "1", "");
        db.close();
    }

    /** Today's list, opened as the home screen's first summary row opens it. */
    private RecView openToday() {
        MainMenu home = startMain();
        ListView sums = home.findViewById(R.id.sumlist);
        sums.performItemClick(row(sums, 0), 0, 0);
        // The home screen, not the test, starts the list, so the intent is taken from the shadow
        // and the activity is built from it, keeping the period extras a real tap would give.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(RecView.class, intent).setup().get();
    }

    /**
     * Clicks row index of the newest dialog, here a row's long-press menu, then runs idle() so the
     * item's action has happened before the test looks.
     */
    private static void pickItem(int index) {
        AlertDialog menu = dialog();
        shadowOf(menu).clickOnItem(index);
        idle();
    }

    @Test
    public void showsPeriodCountAndNetTotalAndEditsMapsOrDeletesARow() {
        RecView list = openToday();
        // The count is 3 because only setUp's three records dated today fall in today's period.
        assertEquals(app().getString(R.string.rec_rec) + "3", text(list, R.id.totalCount));
        // -100 - 10 x 30 + 2500, grouped
        assertEquals(app().getString(R.string.rec_total) + "$ 2,100", text(list, R.id.totalRec));

        ListView rows = list.findViewById(R.id.reclist);
        // newest first: income (row 0), USD expense (row 1), cash expense (row 2)
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        // Row 2 is the 100 cash expense, the first record inserted, so the editor is asked for
        // edit mode (mode "1") of _id 1 as an expense (modeType 1).
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ExpenseManagerController.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("mode"));
        assertEquals("1", edit.getStringExtra("modeid"));
        assertEquals(1, edit.getIntExtra("modeType", 0));

        // Long-pressing row 1, the USD taxi, and picking menu item 1 starts the map for result
        // with request code 10005; its latitude is parsed from the stored "25.03, 121.56".
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
        pickItem(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult map = shadowOf(list).getNextStartedActivityForResult();
        assertStarted(CashMap.class, 10005, map);
        assertEquals(25.03, map.intent.getDoubleExtra("Bundle_GPS_Lat", 0), 1e-9);

        // Item 2 of row 2's menu deletes the 100 cash expense after the confirm; the total becomes
        // -10 x 30 + 2500 = 2200, and the test expects account 1 at 100, the expense's amount put
        // back.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, 2);
        pickItem(2);
        ok();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(app().getString(R.string.rec_total) + "$ 2,200", text(list, R.id.totalRec));
        assertEquals(100f, Float.parseFloat(balance(1)), 0.001);
        assertNull(query("select _id from rec_table where _id=1"));
    }

    @Test
    public void swipeOpensTheNextPeriod() {
        RecView list = openToday();
        // A leftward fling: x drops from 400 to 100 in 100 ms with a negative x velocity, while y
        // moves only 10.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 100, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 110, 0);
        // The listener is an inner class, so it is created on this activity and called directly
        // rather than through touch dispatch.
        list.new SwipeGestureListener().onFling(down, up, -2000, 0);

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RecView.class.getName(), next.getComponent().getClassName());
        // For a one-day list the next period is tomorrow: dateAdd is 1 and both dates equal
        // DateUtils.getDayDate(0, 1).
        assertEquals(1, next.getIntExtra("dateAdd", 0));
        assertEquals(DateUtils.getDayDate(0, 1), next.getStringExtra("startDate"));
        assertEquals(DateUtils.getDayDate(0, 1), next.getStringExtra("endDate"));
    }

    /** Runs the search dialog, after set-up of its fields, and returns the record count shown. */
    private int search(RecView list, int kind, int incomeKind, int account, String remark, String invoice) {
        // Each call opens a new search dialog from the button; position 0 in each spinner is the
        // unfiltered choice that the other calls keep.
        list.findViewById(R.id.mBtnSearch_rec).performClick();
        AlertDialog dialog = dialog();
        ((Spinner) dialog.findViewById(R.id.oKind)).setSelection(kind);
        ((Spinner) dialog.findViewById(R.id.oKind_in)).setSelection(incomeKind);
        ((Spinner) dialog.findViewById(R.id.oAccount)).setSelection(account);
        ((EditText) dialog.findViewById(R.id.oRemark)).setText(remark);
        ((EditText) dialog.findViewById(R.id.oInvoice)).setText(invoice);
        // The count is read after ok(dialog), so it reflects the list as the dialog's filters
        // rebuilt it.
        ok(dialog);
        return ((ListView) list.findViewById(R.id.reclist)).getAdapter().getCount();
    }

    @Test
    public void searchFiltersByDateRangeKindAccountRemarkAndInvoiceDigits() {
        // With the wedget extra and no period, the list opens its search dialog first.
        Intent intent = new Intent(app(), RecView.class).putExtra("wedget", 1);
        RecView list = Robolectric.buildActivity(RecView.class, intent).setup().get();
        // Without a period the search dialog opens first; its start date comes from the picker.
        AlertDialog first = dialog();
        first.findViewById(R.id.s_startDate).performClick();
        DatePickerDialog startPicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so 0 is January and the range starts at 2000/01/01, the
        // fourth record's date.
        startPicker.updateDate(2000, 0, 1);
        startPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.findViewById(R.id.s_endDate).performClick();
        DatePickerDialog endPicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The end picker defaults to the current year. Cancelling it leaves the end date as it
        // was, so the range still reaches today and all 4 records show.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), endPicker.getDatePicker().getYear());
        endPicker.cancel();
        ok(first);
        assertEquals(4, ((ListView) list.findViewById(R.id.reclist)).getAdapter().getCount());

        // Over that range, "lunch" matches both lunch and lunch box, and "678" matches only the
        // invoice AB12345678.
        assertEquals(2, search(list, 0, 0, 0, "lunch", ""));
        assertEquals(1, search(list, 0, 0, 0, "", "678"));
        assertEquals(2, search(list, 1, 0, 0, "", ""));      // expense kind 1
        assertEquals(1, search(list, 0, 0, 2, "", ""));      // account USD
        assertEquals(1, search(list, 0, 1, 0, "", ""));      // income kind 1
        // The last filter leaves only the 2500 salary, and the total follows the filtered rows.
        assertEquals(app().getString(R.string.rec_total) + "$ 2,500",
                text(list, R.id.totalRec));
    }
}
