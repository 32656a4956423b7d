package com.lib.valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CloudServer;
import valneria.helper.MemberHelper;
import valneria.model.DataExpandModel;
import valneria.model.DataExpandModel.EAction;
import valneria.viewcontroller.CycleView;
import valneria.viewcontroller.Login;
import valneria.viewcontroller.WebViewController;

/** MainMenu's side drawer: the Database group, the entries' actions and the Pro-only Magazine entry. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    private CloudServer cloud;

    @Before
    public void startServer() throws Exception {
        cloud = CloudServer.start(0);
        android.content.SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (Map.Entry<String, String> s : cloud.urlSettings().entrySet()) e.putString(s.getKey(), s.getValue());
        e.putInt("Pref_FirstUse", 1).commit();
    }

    @After
    public void stopServer() {
        cloud.stop();
    }

    @Test
    public void databaseGroupExpandsAndCollapses() {
        ListView menu = start().findViewById(R.id.listview_menu);
        List<EAction> closed = actions(menu);
        assertEquals(Arrays.asList(EAction.Pay, EAction.CyclePay, EAction.DatabaseMneu, EAction.COUPON), closed);

        clickGroup(menu, closed.indexOf(EAction.DatabaseMneu));
        assertEquals(Arrays.asList(EAction.Pay, EAction.CyclePay, EAction.DatabaseMneu, EAction.CWCloud,
                EAction.BackupDB, EAction.RestoreDB, EAction.ExportExcel, EAction.ExportCSV, EAction.COUPON),
                actions(menu));

        clickGroup(menu, closed.indexOf(EAction.DatabaseMneu));
        assertEquals(closed, actions(menu));
    }

    @Test
    public void recycledRowDropsTheGroupsClickListener() {
        ListView menu = start().findViewById(R.id.listview_menu);
        ListAdapter adapter = menu.getAdapter();
        View row = adapter.getView(actions(menu).indexOf(EAction.DatabaseMneu), null, menu);
        assertTrue(row.findViewById(R.id.group1).hasOnClickListeners());
        row = adapter.getView(actions(menu).indexOf(EAction.COUPON), row, menu);
        assertFalse(row.findViewById(R.id.group1).hasOnClickListeners());
    }

    @Test
    public void entriesWithoutLoginOpenTheirScreens() {
        MainMenu main = start();
        ListView menu = main.findViewById(R.id.listview_menu);
        assertEquals(Login.class.getName(), clickEntry(main, menu, EAction.Pay).getComponent().getClassName());
        assertEquals(CycleView.class.getName(), clickEntry(main, menu, EAction.CyclePay).getComponent().getClassName());
        assertEquals(Login.class.getName(), clickEntry(main, menu, EAction.COUPON).getComponent().getClassName());
    }

    @Test
    public void magazineEntryShowsOnlyWithPro() {
        assertFalse(actions((ListView) start().findViewById(R.id.listview_menu)).contains(EAction.MAGAZINE));

        MemberHelper.saveSubscribeData(RuntimeEnvironment.getApplication(),
                "{\"statusCode\":200,\"serials\":[{\"type\":\"1\",\"expiryTime\":\"4102444800\"}]}");
        MainMenu main = start();
        ListView menu = main.findViewById(R.id.listview_menu);
        assertTrue(actions(menu).contains(EAction.MAGAZINE));
        Intent magazine = clickEntry(main, menu, EAction.MAGAZINE);
        assertEquals(WebViewController.class.getName(), magazine.getComponent().getClassName());
        assertTrue(magazine.getStringExtra("KEYS_URL").startsWith(AppConfig.portalUrl + "/bookshelf?access_token="));
    }

    private static MainMenu start() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Intent clickEntry(MainMenu main, ListView menu, EAction action) {
        int position = actions(menu).indexOf(action);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void clickGroup(ListView menu, int position) {
        menu.getAdapter().getView(position, null, menu).findViewById(R.id.group1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<EAction> actions(ListView menu) {
        List<EAction> actions = new ArrayList<EAction>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            actions.add(((DataExpandModel) menu.getAdapter().getItem(i)).action);
        }
        return actions;
    }
}
