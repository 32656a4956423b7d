/*
 * CycleView lists the recurring records kept as Gson JSON of a CycleList in the CycleDatas
 * preference. Its add button and the actions on a row start the editor in cycle mode or delete the
 * record. The test stores one null entry and two records. It then checks that the list skips the
 * null entry, checks the add and edit intents, and checks that deleting rewrites the preference.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import valneria.config.Keys;
import valneria.model.CycleList;
import valneria.model.CycleRecord;
import valneria.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class CycleViewTest {

    /**
     * Builds an expense (type 1) of kind 1 on account 1 with frequency 2 over 2026; only id,
     * sub-kind and money vary.
     */
    private static CycleRecord cycle(int id, int subKindId, String money) {
        CycleRecord r = new CycleRecord();
        r.id = id;
        r.type = 1;
        r.kindId = 1;
        r.subKindId = subKindId;
        r.accountId = 1;
        r.money = money;
        r.date = "2026/01/01";
        r.endDate = "2026/12/31";
        r.frequency = 2;
        return r;
    }

    @Test
    public void listsAddsEditsAndDeletesRecurringRecords() {
        // As stored: an empty entry ahead of two records (sub-kinds 1 早餐 and 2 午餐).
        CycleList stored = new CycleList();
        stored.cycles = new ArrayList<CycleRecord>();
        // The null entry must be skipped, so the list shows 2 rows, not 3.
        stored.cycles.add(null);
        stored.cycles.add(cycle(1, 1, "60"));
        stored.cycles.add(cycle(2, 2, "90"));
        AppUtils.setStringPref(app(), "CycleDatas", new Gson().toJson(stored));

        CycleView cv = Robolectric.buildActivity(CycleView.class).setup().get();
        ListView list = (ListView) cv.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // title_remind is hidden once there are records to list.
        assertEquals(View.GONE, cv.findViewById(R.id.title_remind).getVisibility());
        assertEquals("早餐", text(row(list, 0), R.id.fKind));
        assertEquals("午餐", text(row(list, 1), R.id.fKind));
        // The name column starts with account 1's name, followed by a comma.
        assertTrue(text(row(list, 1), R.id.fName).startsWith("現金,"));

        click(cv, R.id.btn_add);
        Intent add = shadowOf(cv).getNextStartedActivity();
        assertEquals(ExpenseManagerController.class.getName(), add.getComponent().getClassName());
        assertEquals(Keys.ERecordMode.Cycle.getValue(), add.getIntExtra("Mode_Recording", -1));

        // Position 1 is the record with id 2; pick(0) takes the first action, which starts the
        // editor with modeid "2" as a string.
        list.performItemClick(null, 1, 1);
        idle();
        pick(0);
        Intent edit = shadowOf(cv).getNextStartedActivity();
        assertEquals("2", edit.getStringExtra("modeid"));
        assertEquals(Keys.ERecordMode.Cycle.getValue(), edit.getIntExtra("Mode_Recording", -1));

        // Position 0 is the record with id 1; pick(1), the second action, deletes it.
        list.performItemClick(null, 0, 0);
        idle();
        pick(1);
        assertEquals(cv.getString(R.string.cycle_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        CycleList left = new Gson().fromJson(
                AppUtils.getStringPref(app(), "CycleDatas", ""), CycleList.class);
        // The rewritten list keeps only record 2, so the null entry is gone as well.
        assertEquals(1, left.cycles.size());
        assertEquals(2, left.cycles.get(0).id);
    }
}
