package com.lib.valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;

import stubserver.CloudServer;
import stubserver.EInvoiceServer;
import valneria.helper.CryptoUtil;
import valneria.helper.cloud.CloudSession;
import valneria.helper.database.DatabaseHelper;
import valneria.model.DataExpandModel;
import valneria.model.DataExpandModel.EAction;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.viewcontroller.ExpenseManagerController;

/** Steps the tests share: the replacement servers, the start, waiting, the drawer, the record editor, the database. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * The cloud's and the e-invoice platform's replacements for one test, the URL settings pointed at them, the
     * tutorial done. Static state a real start begins afresh is reset: the home page's backup reminder skip, and
     * Butterknife's click debouncing (left off by a test whose last click no looper run followed).
     */
    public static final class Servers extends ExternalResource {
        public CloudServer cloud;
        public EInvoiceServer einvoice;

        @Override
        protected void before() throws Exception {
            AppConfig.backupReminderSkipped = 0;
            ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
            cloud = CloudServer.start(0);
            einvoice = EInvoiceServer.start(0);
            SharedPreferences.Editor e = prefs().edit().putInt("Pref_FirstUse", 1);
            cloud.urlSettings().forEach(e::putString);
            einvoice.urlSettings().forEach(e::putString);
            e.commit();
            AppConfig.init(app());
        }

        @Override
        protected void after() {
            cloud.stop();
            einvoice.stop();
        }
    }

    /** The program's start, as the launcher starts it. */
    public static MainMenu startMain() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    public static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(Fragment page, int id) {
        return text(page.getView(), id);
    }

    /** The alert dialog shown last. */
    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses OK on this dialog (the one shown last when none is named). */
    public static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void ok() {
        ok(dialog());
    }

    /** Picks this item of the list dialog shown last. */
    public static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /** Types into the input dialog shown last (its field R.id.input) and presses OK. */
    public static void enterInput(String text) {
        ((TextView) dialog().findViewById(R.id.input)).setText(text);
        ok();
    }

    /** Taps a row of this screen's list and picks this item of the menu the row opens. */
    public static void pickRowMenu(Activity screen, int listId, int row, int item) {
        ((ListView) screen.findViewById(listId)).performItemClick(null, row, row);
        idle();
        pick(item);
    }

    public static void setText(Fragment page, int id, String text) {
        ((TextView) page.getView().findViewById(id)).setText(text);
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static void assertStarted(Class<?> activity, int requestCode, ShadowActivity.IntentForResult started) {
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    // ---- the database

    /** The first row a query gives, null when it gives none. */
    public static String[] select(String sql, String... args) {
        try (Cursor c = new DatabaseHelper(app()).getDatabase().rawQuery(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            return row;
        }
    }

    /** The first column of select. */
    public static String query(String sql, String... args) {
        String[] row = select(sql, args);
        return row == null ? null : row[0];
    }

    /**
     * Today's records, through the data layer, in cash (account 1) and a new account 2, USD at rate 30: expenses of
     * 100 (kind 1, sub-kind 1), 10 USD (kind 1, sub-kind 2) and 100 (kind 2, sub-kind 5), and an income of 250.
     */
    public static void addTodaysRecords() {
        DatabaseHelper db = new DatabaseHelper(app());
        db.addAccount("USD", "30", "", "m1", "0");
        String today = DateUtils.getDayDate(0);
        db.insertRecord("100", today, "1", "1", "1", "", "1", "2000/01/01 10:00:00", "", "", "", "", "0", "1", "");
        db.insertRecord("10", today, "1", "2", "2", "", "1", "2000/01/01 11:00:00", "", "", "", "", "0", "30", "");
        db.insertRecord("100", today, "2", "5", "1", "", "1", "2000/01/01 12:00:00", "", "", "", "", "0", "1", "");
        db.insertRecord("250", today, "1", "1", "1", "", "1", "2000/01/01 13:00:00", "", "", "", "", "0", "1");
    }

    public static String balance(long accountId) {
        return query("select accMoney from acc_table where _id=?", Long.toString(accountId));
    }

    public static long addAccount(String name, String rate, String money) {
        return new DatabaseHelper(app()).addAccount(name, rate, "", "m1", money);
    }

    // ---- the drawer and the session

    /** The drawer's entries, by action. */
    public static List<EAction> menu(MainMenu main) {
        ListView menu = main.findViewById(R.id.listview_menu);
        List<EAction> actions = new ArrayList<EAction>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            actions.add(((DataExpandModel) menu.getAdapter().getItem(i)).action);
        }
        return actions;
    }

    public static void toggleDatabaseGroup(MainMenu main) {
        ListView menu = main.findViewById(R.id.listview_menu);
        row(menu, menu(main).indexOf(EAction.DatabaseMneu)).findViewById(R.id.group1).performClick();
        idle();
    }

    /** Taps the drawer entry with this action, opening the Database group first where it sits inside. */
    public static void clickMenu(MainMenu main, EAction action) {
        if (!menu(main).contains(action)) {
            toggleDatabaseGroup(main);
        }
        ListView menu = main.findViewById(R.id.listview_menu);
        int position = menu(main).indexOf(action);
        menu.performItemClick(row(menu, position), position, position);
        idle();
    }

    /** The session a login leaves (an account on the cloud, email, password, token, user id, bound). */
    public static void loginAs(CloudServer cloud, String email, String password) throws Exception {
        if (!cloud.hasUser(email)) {
            cloud.addUser(email, password);
        }
        String reply = new OkHttpClient().newCall(new Request.Builder().url(AppConfig.cloudApiUrl + "/Members/login")
                .post(new FormBody.Builder().add("email", email).add("password", password).build())
                .build()).execute().body().string();
        JSONObject json = new JSONObject(reply);
        prefs().edit().putString("keyCWC_email", email).putString("keyCWC_pass", CryptoUtil.encrypt(password, AppUtils.getUniqueId(app()))).commit();
        CloudSession.saveCredentials(app(), json.getString("id"), json.getString("userId"));
        CloudSession.setBoundToCloud(app(), true);
    }

    /** What binding the mobile barcode /ABC1234 (verify code SECRET) leaves, its invoices going to account 1. */
    public static void linkBarcode() {
        prefs().edit().putInt("keyEinvAccount", 1).putString("keyMobileCode", "/ABC1234").putString("keyVerifyCode", "SECRET")
                .commit();
    }

    // ---- the record editor

    /** The extras the home page grid's button 0 starts the editor with (MainFragment.menuClickListener). */
    public static Bundle gridButton0() {
        Bundle bundle = new Bundle();
        bundle.putString("kind", "1001");
        bundle.putInt("modeType", 1);
        bundle.putInt("Mode_Recording", 0);
        return bundle;
    }

    public static ExpenseManagerController startEditor(Bundle extras) {
        Intent intent = new Intent(app(), ExpenseManagerController.class).putExtras(extras);
        ExpenseManagerController activity = Robolectric.buildActivity(ExpenseManagerController.class, intent).setup().get();
        idle();
        return activity;
    }

    public static ViewPager pager(ExpenseManagerController activity) {
        return (ViewPager) activity.findViewById("VP".hashCode());
    }

    /** The pager's page at this position, brought on screen first. */
    public static Fragment page(ExpenseManagerController activity, int position) {
        pager(activity).setCurrentItem(position, false);
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + "VP".hashCode() + ":" + position);
    }

    /** Presses the calculator bar's keys, one key per entry ("1", "+", "×", "OK" ...). */
    public static void press(ExpenseManagerController activity, String... keys) {
        for (String key : keys) {
            findKey((ViewGroup) activity.findViewById(R.id.calculator_view), key).performClick();
            idle();
        }
    }

    private static Button findKey(ViewGroup group, String key) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Button found = child instanceof Button && key.contentEquals(((Button) child).getText()) ? (Button) child
                    : child instanceof ViewGroup ? findKey((ViewGroup) child, key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
