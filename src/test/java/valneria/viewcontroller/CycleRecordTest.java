package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static valneria.viewcontroller.RecordScreens.*;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import valneria.config.Keys;
import valneria.helper.CycleStore;
import valneria.model.CycleRecord;

@RunWith(RobolectricTestRunner.class)
public class CycleRecordTest {

    @Test
    public void dailyExpenseSavedFromEditorIsPostedOncePerDueDay() {
        // CycleView's add button.
        Bundle extras = new Bundle();
        extras.putString("kind", "1001");
        extras.putInt("modeType", 1);
        extras.putInt("Mode_Recording", Keys.ERecordMode.Cycle.getValue());
        ExpenseManagerController activity = start(extras);
        Fragment expense = page(activity, 0);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -2);
        String startDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(start.getTime());
        ((EditText) expense.getView().findViewById(R.id.iDate)).setText(startDate);
        ((EditText) expense.getView().findViewById(R.id.iEndDate)).setText("2999/12/31");
        ((EditText) expense.getView().findViewById(R.id.iMoney)).setText("40");
        ((EditText) expense.getView().findViewById(R.id.iRemark)).setText("bus");
        click(expense, R.id.btnSave_in);

        CycleRecord cycle = new CycleStore().getCycle(RuntimeEnvironment.getApplication(), 1);
        assertEquals(startDate, cycle.date);
        assertEquals(0, cycle.frequency);
        assertEquals(1, cycle.type);
        assertEquals("0", query("select count(*) from rec_table"));

        // As MainMenu does at its start: two days ago, yesterday and today are due.
        CycleStore.check(RuntimeEnvironment.getApplication(), null);
        CycleStore.check(RuntimeEnvironment.getApplication(), null);
        assertEquals("3", query("select count(*) from rec_table where i_type=1 and i_money='40' and i_remark='bus'"));
        assertEquals(startDate, query("select min(i_date) from rec_table"));
        assertEquals("-120", balance(1));
    }

    @Test
    public void cycleWithoutRemarkIsRefused() {
        Bundle extras = new Bundle();
        extras.putInt("modeType", 1);
        extras.putInt("Mode_Recording", Keys.ERecordMode.Cycle.getValue());
        ExpenseManagerController activity = start(extras);
        Fragment expense = page(activity, 0);
        ((EditText) expense.getView().findViewById(R.id.iMoney)).setText("40");
        click(expense, R.id.btnSave_in);
        assertEquals(activity.getString(R.string.out_hint6), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, new CycleStore().getCycle(RuntimeEnvironment.getApplication(), 1));
    }
}
