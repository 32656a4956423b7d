/*
 * Saves a recurring record from the editor started in cycle mode. It then checks that CycleStore
 * holds the record but rec_table gets nothing until CycleStore.check posts the days that are due.
 * Running check twice shows each due day is posted only once. A cycle with no remark is refused
 * with a toast and nothing is stored.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import valneria.config.Keys;
import valneria.helper.CycleStore;
import valneria.model.CycleRecord;

@RunWith(RobolectricTestRunner.class)
public class CycleRecordTest {

    /** As CycleView's add button starts the editor. */
    private static ExpenseManagerController startCycleEditor() {
        Bundle extras = gridButton0();
        // Mode_Recording set to Cycle switches the editor from a single record to a recurring one.
        extras.putInt("Mode_Recording", Keys.ERecordMode.Cycle.getValue());
        return startEditor(extras);
    }

    @Test
    public void dailyExpenseSavedFromEditorIsPostedOncePerDueDay() {
        Fragment expense = page(startCycleEditor(), 0);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -2);
        // Locale.US keeps the digits ASCII and the format fixed, whatever the default locale is.
        String startDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(start.getTime());
        setText(expense, R.id.iDate, startDate);
        // A far end date keeps every day from the start up to today inside the cycle.
        setText(expense, R.id.iEndDate, "2999/12/31");
        setText(expense, R.id.iMoney, "40");
        setText(expense, R.id.iRemark, "bus");
        click(expense, R.id.btnSave_in);

        CycleRecord cycle = new CycleStore().getCycle(app(), 1);
        assertEquals(startDate, cycle.date);
        // Frequency 0 posts one record per day, as the count of three below shows.
        assertEquals(0, cycle.frequency);
        assertEquals(1, cycle.type);
        // Saving the cycle adds no rows to rec_table by itself.
        assertEquals("0", query("select count(*) from rec_table"));

        // As MainMenu does at its start: two days ago, yesterday and today are due.
        CycleStore.check(app(), null);
        // The second run adds nothing: the count stays 3, not 6.
        CycleStore.check(app(), null);
        assertEquals("3", query("select count(*) from rec_table where i_type=1 and i_money='40' and i_remark='bus'"));
        assertEquals(startDate, query("select min(i_date) from rec_table"));
        // Three postings of 40 as expense leave account 1 at -120.
        assertEquals("-120", balance(1));
    }

    @Test
    public void cycleWithoutRemarkIsRefused() {
        ExpenseManagerController activity = startCycleEditor();
        Fragment expense = page(activity, 0);
        setText(expense, R.id.iMoney, "40");
        click(expense, R.id.btnSave_in);
        assertEquals(activity.getString(R.string.out_hint6), ShadowToast.getTextOfLatestToast());
        // A null cycle for id 1 means the store kept nothing.
        assertEquals(null, new CycleStore().getCycle(app(), 1));
    }
}
