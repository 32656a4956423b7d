/*
 * Checks that three clicks on the settings screen's about entry back up both the app's current
 * database and an older database file named valneria_db into valneria/backup on external storage.
 * The current database gets two rec_table rows through DatabaseHelper. The older one is built by
 * hand with a smaller rec_table and one row. The test then reads the summary dialog and opens each
 * backup file read-only to count its rows.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.Preference;

import com.lib.valneria.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valneria.helper.database.DatabaseHelper;

/** The settings' about box, clicked three times, backs up every database file the app has had. */
@RunWith(RobolectricTestRunner.class)
public class AllDatabaseBackupTest {

    @Test
    public void aboutBoxBacksUpEachExistingDatabaseAndReportsTheCounts() {
        PrefView pref = Robolectric.buildActivity(PrefView.class).setup().get();
        // DatabaseHelper is built on the settings activity itself as its context, and it is closed
        // before the backup is started.
        DatabaseHelper app = new DatabaseHelper(pref);
        app.getDatabase().execSQL("insert into rec_table (i_money, i_date, i_type) values ('10', '2024/03/01', 1)");
        app.getDatabase().execSQL("insert into rec_table (i_money, i_date, i_type) values ('20', '2024/03/02', 1)");
        app.close();
        // This schema lacks i_type and the other newer columns, so the backup has to copy a file
        // whose layout differs from the current one.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(pref.getDatabasePath("valneria_db"), null);
        legacy.execSQL("create table rec_table (_id integer primary key, i_money text, i_date text)");
        legacy.execSQL("insert into rec_table (i_money, i_date) values ('5', '2010/01/01')");
        legacy.close();

        Preference about = pref.findPreference("keyAbout");
        // The third click is the one that starts the backup; ok() then answers the dialog it
        // raises.
        for (int i = 0; i < 3; i++) pref.onPreferenceTreeClick(pref.getPreferenceScreen(), about);
        ok();

        // The summary's first line takes the number of files backed up, which is 2 here: the
        // current database and valneria_db.
        String expected = String.format(pref.getString(R.string.sys_bk_msg1), 2);
        // waitFor polls because the summary message is not there right after the clicks.
        waitFor("summary", () -> String.valueOf(shadowOf(dialog()).getMessage()).startsWith(expected));
        String summary = shadowOf(dialog()).getMessage().toString();
        // Each file's record total follows the sys_bk_backup_total label: 2 for the current
        // database, 1 for the older one.
        assertTrue(summary, summary.contains(pref.getString(R.string.sys_bk_backup_total) + 2));
        assertTrue(summary, summary.contains(pref.getString(R.string.sys_bk_backup_total) + 1));

        File[] files = new File(Environment.getExternalStorageDirectory(), "valneria/backup").listFiles();
        // Sorting by name fixes the order: after the shared prefix, "_2_db_" sorts before "_db_"
        // because '2' comes before 'd'.
        Arrays.sort(files);
        assertEquals(2, files.length);
        String auto = pref.getString(R.string.sys_bk_auto_name);
        assertTrue(files[0].getName(), files[0].getName().startsWith(auto + "_2_db_"));
        assertTrue(files[1].getName(), files[1].getName().startsWith(auto + "_db_"));
        assertEquals(2, recordCount(files[0]));
        assertEquals(1, recordCount(files[1]));
    }

    /**
     * Opens the backup read-only so counting cannot change it, and try-with-resources closes it
     * again.
     */
    private static long recordCount(File file) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "rec_table");
        }
    }
}
