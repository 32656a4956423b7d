/*
 * Checks the home-screen widget end to end. A widget instance is created through the shadow
 * AppWidgetManager, an expense is saved in the editor, and the widget's UpdateService is run by
 * hand so its rendered view can be read. runUpdateService drains the queued services, which proves
 * a refresh was requested and also applies it. Tapping the widget must open RecView with no
 * extras, and closing that list must ask for another refresh.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.widget2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home-screen widget: refreshed when a record is saved, its tap opens the record list. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** Runs the widget's UpdateService if it was asked for since the last call. */
    private static boolean runUpdateService(Application app) {
        boolean asked = false;
        Intent service;
        // Drains the whole queue of started services, so a later call sees only requests made
        // after this one; services of other classes are dropped without running.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (widget2.UpdateService.class.getName().equals(service.getComponent().getClassName())) {
                // Robolectric does not run started services on its own, so the service is created
                // here and given one start command (flags 0, start id 1).
                Robolectric.buildService(widget2.UpdateService.class, service).create().startCommand(0, 1);
                asked = true;
            }
        }
        return asked;
    }

    @Test
    public void savedRecordRefreshesWidgetAndTapOpensRecordList() {
        Application app = app();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(widget2.class, R.layout.widget2);

        ExpenseManagerController editor = startEditor(gridButton0());
        // Page 1 of the editor's pager is the expense form filled in below.
        Fragment expense = page(editor, 1);
        setText(expense, R.id.iMoney, "250");
        click(expense, R.id.btnSave_in);

        assertTrue(runUpdateService(app));
        View widget = shadowOf(manager).getViewFor(widgetId);
        String today = ((TextView) widget.findViewById(android.R.id.text2)).getText().toString();
        // Saving 250 as an expense must show on the widget's today line as a negative amount, "- $
        // 250".
        assertTrue(today, today.contains("- $ 250"));

        widget.performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(RecView.class.getName(), tap.getComponent().getClassName());
        // No extras means RecView opens with its own defaults, here the date-range dialog checked
        // next.
        assertNull(tap.getExtras());
        ActivityController<RecView> list = Robolectric.buildActivity(RecView.class, tap).setup();
        assertNotNull(dialog().findViewById(R.id.s_startDate));
        // Taking the list through pause, stop and destroy must queue another widget refresh.
        list.pause().stop().destroy();
        assertTrue(runUpdateService(app));
    }
}
