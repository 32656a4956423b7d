/*
 * Robolectric tests of MainMenu's drawer Database entries, built on TestSupport steps. Each test
 * gets a fresh MainMenu from the Servers rule and startMainMenu, seeds rec_table with
 * DatabaseHelper.insertRecord, taps a drawer action with clickMenu and answers the dialogs that
 * follow with ok. It then checks the toasts, the files under external storage's valneria folder
 * and the table rows. export grants Pro, adds records around March 2024, exports that month and
 * returns the file's text. records snapshots the table so a backup can be compared with its
 * restore.
 */
package com.lib.valneria;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.ListAdapter;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import valneria.helper.MemberHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.model.DataExpandModel.EAction;

/** The drawer's Database group: local backup and restore, the Excel XML and CSV exports and their gate. */
@RunWith(RobolectricTestRunner.class)
public class DrawerDatabaseTest {
    @Rule
    public final Servers servers = new Servers();
    private MainMenu main;
    /**
     * This is the folder the backup writes into and the restore dialog lists. It is resolved when
     * the test instance is built, before any test moves external storage.
     */
    private final File backupDir = new File(Environment.getExternalStorageDirectory(), "valneria/backup");

    @Before
    public void startMainMenu() {
        main = startMain();
    }

    @Test
    public void backupThenRestoreGivesBackTheSameRecords() {
        addExpense("120", "2024/03/15", "lunch");
        addExpense("80", "2024/03/16", "bus");
        List<String> before = records();

        // Backup takes a confirmation OK, and its toast is awaited rather than read after one
        // idle.
        clickMenu(main, EAction.BackupDB);
        ok();
        waitForToast(R.string.main_backupok);
        File[] backups = backupDir.listFiles();
        // Exactly one file here means this backup is the only one in the folder. Its name must be
        // the prefix, an underscore, some text and ".iDB".
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches(DatabaseHelper.backupFilePrefix + "_.+\\.iDB"));

        // The table is emptied and a different record is added, so the restore has to replace the
        // contents. If the 999 row survived, records() would differ from before.
        new DatabaseHelper(app()).getDatabase().delete("rec_table", null, null);
        addExpense("999", "2024/04/01", "later");

        clickMenu(main, EAction.RestoreDB);
        AlertDialog list = dialog();
        // This picks the first listed file. ok(list) confirms the pick, and the second ok()
        // answers the dialog that follows.
        list.getListView().performItemClick(null, 0, 0);
        ok(list);
        ok();
        waitForToast(R.string.main_restoreok);

        assertEquals(before, records());
    }

    @Test
    public void restoreListsOnlyIdbAndSdbFilesCaseIgnored() throws Exception {
        backupDir.mkdirs();
        // "fidb" has no dot and "e.txt" has another extension, so only the four .idb and .sdb
        // names, in any case, may be listed.
        for (String name : new String[] {"a.iDB", "b.IDB", "c.sdb", "d.SDB", "e.txt", "fidb"}) {
            new File(backupDir, name).createNewFile();
        }
        clickMenu(main, EAction.RestoreDB);
        ListAdapter shown = dialog().getListView().getAdapter();
        HashSet<String> names = new HashSet<String>();
        // The names are compared as a set, so the listing order does not matter.
        for (int i = 0; i < shown.getCount(); i++) names.add(shown.getItem(i).toString());
        assertEquals(new HashSet<String>(Arrays.asList("a.iDB", "b.IDB", "c.sdb", "d.SDB")), names);
    }

    @Test
    public void restoreWithoutPickOrFilesShowsTheNoFileMessage() throws Exception {
        // With no backup folder yet, the entry ends at the no-file toast.
        clickMenu(main, EAction.RestoreDB);
        assertEquals(main.getString(R.string.main_sdbnoexist), ShadowToast.getTextOfLatestToast());

        backupDir.mkdirs();
        new File(backupDir, "a.iDB").createNewFile();
        // A pick in an earlier dialog must not count for the next one.
        clickMenu(main, EAction.RestoreDB);
        AlertDialog first = dialog();
        first.getListView().performItemClick(null, 0, 0);
        // The negative button closes the first dialog after its pick.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The toast is cleared so the next assertion can only see a toast from the second dialog.
        ShadowToast.reset();
        clickMenu(main, EAction.RestoreDB);
        AlertDialog second = dialog();
        ok(second);
        assertEquals(main.getString(R.string.main_sdbnoexist), ShadowToast.getTextOfLatestToast());
        // No further dialog was opened: the OK without a pick stayed at the toast.
        assertTrue(second == dialog());
    }

    @Test
    public void restoreOnUnwritableStorageDismissesItsProgress() throws Exception {
        backupDir.mkdirs();
        new File(backupDir, "a.iDB").createNewFile();
        clickMenu(main, EAction.RestoreDB);
        AlertDialog list = dialog();
        list.getListView().performItemClick(null, 0, 0);
        ok(list);
        // Storage is moved to a missing directory after the file is chosen but before the
        // confirmation. The restore then hits the write error, and the progress dialog must still
        // be closed.
        ShadowEnvironment.setExternalStorageDirectory(new File(backupDir, "missing").toPath());
        ok();
        waitForToast(R.string.main_writeerr);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void excelExportHoldsTheRangesRecordsAndOpensTheShareChooser() throws Exception {
        String xml = export(EAction.ExportExcel, "xml", "_XML_", "UTF-8");
        // The header cells SubCategory and Account must sit next to each other, separated by CRLF.
        assertTrue(xml.contains(">SubCategory</Data></Cell>\r\n<Cell><Data ss:Type=\"String\">Account<"));
        assertTrue(xml.contains(">inRange<"));
        // The records dated 2024/04/02 and 2024/02/28 fall outside March 1–31, so they must not
        // appear.
        assertFalse(xml.contains("afterRange"));
        assertFalse(xml.contains("beforeRange"));
        // The kind, sub-kind, account and item names appear as cell text, so the export writes
        // names, not ids.
        for (String name : lookupNames()) assertTrue(name, xml.contains(">" + name + "<"));
    }

    @Test
    public void csvExportHoldsTheRangesRecords() throws Exception {
        String csv = export(EAction.ExportCSV, "csv", "_CSV_", "big5");
        assertTrue(csv.startsWith("\"Date\",\"Type\",\"Category\",\"SubCategory\",\"Account\","));
        assertTrue(csv.contains("\"inRange\""));
        assertFalse(csv.contains("afterRange"));
        assertFalse(csv.contains("beforeRange"));
        for (String name : lookupNames()) assertTrue(name, csv.contains("\"" + name + "\""));
    }

    @Test
    public void csvExportWritesARecordWithoutGpsAndDoublesQuotes() throws Exception {
        // This passes null where addExpense passes an empty string, and the remark contains double
        // quotes.
        new DatabaseHelper(app()).insertRecord("30", "2024/03/10", "1", "1", "1", "say \"hi\"", "1", "2024/03/10 12:00", "", "",
                null, "", "0", "1", "");
        String csv = export(EAction.ExportCSV, "csv", "_CSV_", "big5");
        // Quotes inside a field are doubled, as CSV does, so say "hi" becomes "say ""hi""", and
        // the row ends in CRLF.
        assertTrue(csv, csv.contains("\"2024/03/10 12:00\",\"\",\"0\",\"say \"\"hi\"\"\"\r\n"));
        assertTrue(csv.contains("\"inRange\""));
    }

    @Test
    public void excelExportOfAmpersandAndAngleBracketIsWellFormed() throws Exception {
        addExpense("30", "2024/03/10", "fish & chips <2>");
        String xml = export(EAction.ExportExcel, "xml", "_XML_", "UTF-8");
        // A DOM parse fails unless & and < were escaped, and the parsed text content must give the
        // remark back unescaped.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertTrue(doc.getDocumentElement().getTextContent().contains("fish & chips <2>"));
    }

    @Test
    public void exportsWithoutProShowTheBuyDialog() {
        // The reset makes dialog() return this entry's own dialog, not the one from the previous
        // pass of the loop.
        for (EAction export : new EAction[] {EAction.ExportExcel, EAction.ExportCSV}) {
            ShadowAlertDialog.reset();
            clickMenu(main, export);
            AlertDialog dialog = dialog();
            assertEquals(main.getString(R.string.buyex_msg2), shadowOf(dialog).getMessage().toString());
        }
        // Without Pro neither export creates its folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "valneria/xml").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "valneria/csv").exists());
    }

    /**
     * With Pro, exports March 2024 (with records on either side of it) from this drawer entry; checks the file's name
     * and the share chooser, and returns the file's text.
     */
    private String export(EAction entry, String folder, String namePart, String charset) throws Exception {
        // Saved subscribe data puts the export past the gate that
        // exportsWithoutProShowTheBuyDialog hits.
        MemberHelper.saveSubscribeData(main, "{\"statusCode\":200,\"serials\":[{\"type\":\"1\",\"expiryTime\":\"4102444800\"}]}");
        addExpense("120", "2024/03/15", "inRange");
        addExpense("80", "2024/04/02", "afterRange");
        addExpense("50", "2024/02/28", "beforeRange");

        clickMenu(main, entry);
        AlertDialog dialog = dialog();
        ((DatePicker) dialog.findViewById(R.id.s_startDate)).updateDate(2024, 2, 1);
        ((DatePicker) dialog.findViewById(R.id.s_endDate)).updateDate(2024, 2, 31);
        ok(dialog);

        File[] files = new File(Environment.getExternalStorageDirectory(), "valneria/" + folder).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(DatabaseHelper.backupFilePrefix + namePart));
        Intent started;
        // This skips any other started activities until the chooser. If none is found, started
        // ends as null and the next line fails the test.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && !Intent.ACTION_CHOOSER.equals(started.getAction()));
        assertEquals(Intent.ACTION_SEND, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The whole file is decoded with the given charset: UTF-8 for the XML, big5 for the CSV.
        return new String(Files.readAllBytes(files[0].toPath()), Charset.forName(charset));
    }

    private void waitForToast(int message) {
        // This polls through waitFor, which idles the main looper until the toast text matches or
        // 10 seconds pass.
        waitFor(main.getString(message), () -> main.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void addExpense(String money, String date, String remark) {
        // Kind, sub-kind, account and item ids are all 1, and the time is the date plus " 12:00".
        new DatabaseHelper(app()).insertRecord(money, date, "1", "1", "1", remark, "1", date + " 12:00", "", "", "", "", "0", "1", "");
    }

    /** Kind, sub-kind, account and item names of the rows addExpense uses. */
    private static List<String> lookupNames() {
        return Arrays.asList(query("select kindtext from kind_table where _id=1"),
                query("select kindstext from kinds_table where _id=1"),
                query("select accName from acc_table where _id=1"),
                query("select itemtext from item_table where _id=1"));
    }

    private static List<String> records() {
        List<String> rows = new ArrayList<String>();
        // group_concat gives the ids as one comma list, such as "1,2". Each row's eight columns
        // are joined with "|" into one string.
        for (String id : query("select group_concat(_id) from rec_table").split(",")) {
            rows.add(String.join("|", select("select i_money, i_date, i_kind, i_kinds, i_account, i_remark, i_item, i_type"
                    + " from rec_table where _id=?", id)));
        }
        return rows;
    }
}
