package com.lib.valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.CloudServer;
import valneria.helper.MemberHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.model.DataExpandModel;

/**
 * The drawer's Database group: local backup and restore, the Excel XML and CSV exports and their
 * gate, on Robolectric's external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerDatabaseTest {
    private CloudServer cloud;
    private MainMenu main;
    private File backupDir;

    @Before
    public void startMainMenu() throws Exception {
        cloud = CloudServer.start(0);
        android.content.SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (Map.Entry<String, String> s : cloud.urlSettings().entrySet()) e.putString(s.getKey(), s.getValue());
        e.putInt("Pref_FirstUse", 1).commit();
        main = Robolectric.buildActivity(MainMenu.class).setup().get();
        idle();
        backupDir = new File(Environment.getExternalStorageDirectory(), "valneria/backup");
    }

    @After
    public void stopServer() {
        cloud.stop();
    }

    @Test
    public void backupThenRestoreGivesBackTheSameRecords() throws Exception {
        DatabaseHelper db = new DatabaseHelper(main);
        addExpense(db, "120", "2024/03/15", "lunch");
        addExpense(db, "80", "2024/03/16", "bus");
        List<String> before = records(db);

        clickMenu(DataExpandModel.EAction.BackupDB);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> getString(R.string.main_backupok).equals(ShadowToast.getTextOfLatestToast()));
        File[] backups = backupDir.listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches(DatabaseHelper.backupFilePrefix + "_.+\\.iDB"));

        db.getDatabase().delete("rec_table", null, null);
        addExpense(db, "999", "2024/04/01", "later");

        clickMenu(DataExpandModel.EAction.RestoreDB);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        list.getListView().performItemClick(null, 0, 0);
        clickButton(list, AlertDialog.BUTTON_POSITIVE);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> getString(R.string.main_restoreok).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(before, records(new DatabaseHelper(main)));
    }

    @Test
    public void restoreListsOnlyIdbAndSdbFilesCaseIgnored() throws Exception {
        backupDir.mkdirs();
        for (String name : new String[] {"a.iDB", "b.IDB", "c.sdb", "d.SDB", "e.txt", "fidb"}) {
            new File(backupDir, name).createNewFile();
        }
        clickMenu(DataExpandModel.EAction.RestoreDB);
        ListAdapter shown = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < shown.getCount(); i++) names.add(shown.getItem(i).toString());
        assertEquals(new HashSet<String>(Arrays.asList("a.iDB", "b.IDB", "c.sdb", "d.SDB")), names);
    }

    @Test
    public void restoreWithoutPickOrFilesShowsTheNoFileMessage() throws Exception {
        clickMenu(DataExpandModel.EAction.RestoreDB);
        assertEquals(getString(R.string.main_sdbnoexist), ShadowToast.getTextOfLatestToast());

        backupDir.mkdirs();
        new File(backupDir, "a.iDB").createNewFile();
        // A pick in an earlier dialog must not count for the next one.
        clickMenu(DataExpandModel.EAction.RestoreDB);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getListView().performItemClick(null, 0, 0);
        clickButton(first, AlertDialog.BUTTON_NEGATIVE);
        ShadowToast.reset();
        clickMenu(DataExpandModel.EAction.RestoreDB);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        clickButton(second, AlertDialog.BUTTON_POSITIVE);
        assertEquals(getString(R.string.main_sdbnoexist), ShadowToast.getTextOfLatestToast());
        assertTrue(second == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void restoreOnUnwritableStorageDismissesItsProgress() throws Exception {
        backupDir.mkdirs();
        new File(backupDir, "a.iDB").createNewFile();
        clickMenu(DataExpandModel.EAction.RestoreDB);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        list.getListView().performItemClick(null, 0, 0);
        clickButton(list, AlertDialog.BUTTON_POSITIVE);
        ShadowEnvironment.setExternalStorageDirectory(new File(backupDir, "missing").toPath());
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> getString(R.string.main_writeerr).equals(ShadowToast.getTextOfLatestToast()));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void excelExportHoldsTheRangesRecordsAndOpensTheShareChooser() throws Exception {
        setPro();
        DatabaseHelper db = new DatabaseHelper(main);
        addExpense(db, "120", "2024/03/15", "inRange");
        addExpense(db, "80", "2024/04/02", "afterRange");
        addExpense(db, "50", "2024/02/28", "beforeRange");

        clickMenu(DataExpandModel.EAction.ExportExcel);
        exportRange(2024, 2, 1, 2024, 2, 31);

        File[] files = new File(Environment.getExternalStorageDirectory(), "valneria/xml").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(DatabaseHelper.backupFilePrefix + "_XML_"));
        String xml = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(xml.contains(">inRange<"));
        assertFalse(xml.contains("afterRange"));
        assertFalse(xml.contains("beforeRange"));
        for (String name : lookupNames(db)) assertTrue(name, xml.contains(">" + name + "<"));
        assertChooserOpened();
    }

    @Test
    public void csvExportHoldsTheRangesRecords() throws Exception {
        setPro();
        DatabaseHelper db = new DatabaseHelper(main);
        addExpense(db, "120", "2024/03/15", "inRange");
        addExpense(db, "80", "2024/04/02", "afterRange");

        clickMenu(DataExpandModel.EAction.ExportCSV);
        exportRange(2024, 2, 1, 2024, 2, 31);

        File[] files = new File(Environment.getExternalStorageDirectory(), "valneria/csv").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(DatabaseHelper.backupFilePrefix + "_CSV_"));
        String csv = new String(Files.readAllBytes(files[0].toPath()), Charset.forName("big5"));
        assertTrue(csv.contains("\"inRange\""));
        assertFalse(csv.contains("afterRange"));
        for (String name : lookupNames(db)) assertTrue(name, csv.contains("\"" + name + "\""));
        assertChooserOpened();
    }

    @Test
    public void exportsWithoutProShowTheBuyDialog() throws Exception {
        for (DataExpandModel.EAction export : new DataExpandModel.EAction[] {
                DataExpandModel.EAction.ExportExcel, DataExpandModel.EAction.ExportCSV}) {
            ShadowAlertDialog.reset();
            clickMenu(export);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(getString(R.string.buyex_msg2), shadowOf(dialog).getMessage().toString());
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), "valneria/xml").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "valneria/csv").exists());
    }

    // ---- helpers ----

    private void setPro() {
        MemberHelper.saveSubscribeData(main,
                "{\"statusCode\":200,\"serials\":[{\"type\":\"1\",\"expiryTime\":\"4102444800\"}]}");
    }

    private void exportRange(int y1, int m1, int d1, int y2, int m2, int d2) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.s_startDate)).updateDate(y1, m1, d1);
        ((DatePicker) dialog.findViewById(R.id.s_endDate)).updateDate(y2, m2, d2);
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private void assertChooserOpened() {
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                return;
            }
        }
        throw new AssertionError("no share chooser");
    }

    /** The drawer entry with this action; the Database group is opened first. */
    private void clickMenu(DataExpandModel.EAction action) {
        ListView menu = main.findViewById(R.id.listview_menu);
        int position = find(menu, action);
        if (position < 0) {
            int group = find(menu, DataExpandModel.EAction.DatabaseMneu);
            menu.getAdapter().getView(group, null, menu).findViewById(R.id.group1).performClick();
            position = find(menu, action);
        }
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }

    private static int find(ListView menu, DataExpandModel.EAction action) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((DataExpandModel) menu.getAdapter().getItem(i)).action == action) return i;
        }
        return -1;
    }

    private static void clickButton(AlertDialog dialog, int which) {
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        idle();
    }

    /** Kind, sub-kind, account and item names of the rows addExpense uses. */
    private static List<String> lookupNames(DatabaseHelper db) {
        int[] ids = firstIds(db);
        return Arrays.asList(
                name(db, "select kindtext from kind_table where _id=" + ids[0]),
                name(db, "select kindstext from kinds_table where _id=" + ids[1]),
                name(db, "select accName from acc_table where _id=" + ids[2]),
                name(db, "select itemtext from item_table where _id=" + ids[3]));
    }

    private static void addExpense(DatabaseHelper db, String money, String date, String remark) {
        int[] ids = firstIds(db);
        db.insertRecord(money, date, "" + ids[0], "" + ids[1], "" + ids[2], remark, "" + ids[3],
                date + " 12:00", "", "", "", "", "0", "1", "");
    }

    private static int[] firstIds(DatabaseHelper db) {
        int kind = Integer.parseInt(name(db, "select min(_id) from kind_table"));
        return new int[] {kind,
                Integer.parseInt(name(db, "select min(_id) from kinds_table where kindid=" + kind)),
                Integer.parseInt(name(db, "select min(_id) from acc_table")),
                Integer.parseInt(name(db, "select min(_id) from item_table"))};
    }

    private static String name(DatabaseHelper db, String sql) {
        Cursor c = db.getDatabase().rawQuery(sql, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    private static List<String> records(DatabaseHelper db) {
        List<String> rows = new ArrayList<String>();
        Cursor c = db.getDatabase().rawQuery("select i_money, i_date, i_kind, i_kinds, i_account, i_remark, "
                + "i_item, i_type from rec_table order by _id", null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    private String getString(int id) {
        return main.getString(id);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
