/*
 * Tests MainMenu's side drawer through its list adapter, with the Servers rule and no login.
 * menu() reads the entries' actions from the adapter, and toggleDatabaseGroup clicks the group
 * row's group1 view. row() builds rows directly from the adapter, so view recycling can be
 * imitated by passing an old row back.
 */
package com.lib.valneria;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valneria.model.DataExpandModel.EAction;
import valneria.viewcontroller.CycleView;
import valneria.viewcontroller.Login;

/** MainMenu's side drawer: the Database group and the entries' actions without a session. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    @Rule
    public final Servers servers = new Servers();

    @Test
    public void databaseGroupExpandsAndCollapses() {
        MainMenu main = startMain();
        List<EAction> closed = menu(main);
        // Closed, there are four entries. Opening the group inserts five after DatabaseMneu:
        // CWCloud, BackupDB, RestoreDB, ExportExcel and ExportCSV.
        assertEquals(Arrays.asList(EAction.Pay, EAction.CyclePay, EAction.DatabaseMneu, EAction.COUPON), closed);

        toggleDatabaseGroup(main);
        assertEquals(Arrays.asList(EAction.Pay, EAction.CyclePay, EAction.DatabaseMneu, EAction.CWCloud,
                EAction.BackupDB, EAction.RestoreDB, EAction.ExportExcel, EAction.ExportCSV, EAction.COUPON), menu(main));

        toggleDatabaseGroup(main);
        // A second toggle gives back exactly the closed list.
        assertEquals(closed, menu(main));
    }

    @Test
    public void recycledRowDropsTheGroupsClickListener() {
        MainMenu main = startMain();
        ListView menu = main.findViewById(R.id.listview_menu);
        ListAdapter adapter = menu.getAdapter();
        View row = row(menu, menu(main).indexOf(EAction.DatabaseMneu));
        assertTrue(row.findViewById(R.id.group1).hasOnClickListeners());
        // Handing the group's row back as convertView for the COUPON position imitates ListView
        // recycling. The listener must go, or tapping that row would toggle the group.
        row = adapter.getView(menu(main).indexOf(EAction.COUPON), row, menu);
        assertFalse(row.findViewById(R.id.group1).hasOnClickListeners());
    }

    @Test
    public void entriesWithoutLoginOpenTheirScreens() {
        MainMenu main = startMain();
        // Without a session, Pay and COUPON lead to Login, while CyclePay opens CycleView
        // directly.
        assertEquals(Login.class.getName(), opens(main, EAction.Pay));
        assertEquals(CycleView.class.getName(), opens(main, EAction.CyclePay));
        assertEquals(Login.class.getName(), opens(main, EAction.COUPON));
    }

    private static String opens(MainMenu main, EAction entry) {
        clickMenu(main, entry);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }
}
