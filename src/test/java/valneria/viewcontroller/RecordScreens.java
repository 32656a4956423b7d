package valneria.viewcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lib.valneria.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import valneria.helper.database.DatabaseHelper;

/** Starts the record editor the way the program does and reads what it wrote. */
final class RecordScreens {

    private RecordScreens() {
    }

    /** As the home page grid's button 0 starts it (MainFragment.menuClickListener). */
    static Bundle gridButton0() {
        Bundle bundle = new Bundle();
        bundle.putString("kind", "1001");
        bundle.putInt("modeType", 1);
        bundle.putInt("Mode_Recording", 0);
        return bundle;
    }

    static ExpenseManagerController start(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpenseManagerController.class);
        intent.putExtras(extras);
        ExpenseManagerController activity =
                Robolectric.buildActivity(ExpenseManagerController.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ViewPager pager(ExpenseManagerController activity) {
        return (ViewPager) activity.findViewById("VP".hashCode());
    }

    /** The pager's page at this position, brought on screen first. */
    static Fragment page(ExpenseManagerController activity, int position) {
        pager(activity).setCurrentItem(position, false);
        idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + "VP".hashCode() + ":" + position);
    }

    static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        idle();
    }

    /** Presses the calculator bar's keys, one key per entry ("1", "+", "×", "OK" ...). */
    static void press(ExpenseManagerController activity, String... keys) {
        View bar = activity.findViewById(R.id.calculator_view);
        for (String key : keys) {
            findKey((ViewGroup) bar, key).performClick();
            idle();
        }
    }

    private static Button findKey(ViewGroup group, String key) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && key.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findKey((ViewGroup) child, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String query(String sql, String... args) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor cursor = helper.getDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    static String balance(long accountId) {
        return query("select accMoney from acc_table where _id=?", Long.toString(accountId));
    }

    static long addAccount(String name, String rate, String money) {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).addAccount(name, rate, "", "m1", money);
        return Long.parseLong(query("select max(_id) from acc_table"));
    }
}
