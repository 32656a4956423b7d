package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;

import com.lib.valneria.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import valneria.helper.database.DatabaseHelper;

/** The settings' about box, clicked three times, backs up every database file the app has had. */
@RunWith(RobolectricTestRunner.class)
public class AllDatabaseBackupTest {

    @Test
    public void aboutBoxBacksUpEachExistingDatabaseAndReportsTheCounts() throws Exception {
        PrefView pref = Robolectric.buildActivity(PrefView.class).setup().get();
        DatabaseHelper app = new DatabaseHelper(pref);
        app.getDatabase().execSQL("insert into rec_table (i_money, i_date, i_type) values ('10', '2024/03/01', 1)");
        app.getDatabase().execSQL("insert into rec_table (i_money, i_date, i_type) values ('20', '2024/03/02', 1)");
        app.close();
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(pref.getDatabasePath("valneria_db"), null);
        legacy.execSQL("create table rec_table (_id integer primary key, i_money text, i_date text)");
        legacy.execSQL("insert into rec_table (i_money, i_date) values ('5', '2010/01/01')");
        legacy.close();

        Preference about = pref.findPreference("keyAbout");
        for (int i = 0; i < 3; i++) pref.onPreferenceTreeClick(pref.getPreferenceScreen(), about);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String expected = String.format(pref.getString(R.string.sys_bk_msg1), 2);
        String summary = "";
        for (int i = 0; i < 500 && !summary.startsWith(expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
            summary = message == null ? "" : message.toString();
        }
        assertTrue(summary, summary.startsWith(expected));
        assertTrue(summary, summary.contains(pref.getString(R.string.sys_bk_backup_total) + 2));
        assertTrue(summary, summary.contains(pref.getString(R.string.sys_bk_backup_total) + 1));

        File[] files = new File(Environment.getExternalStorageDirectory(), "valneria/backup").listFiles();
        Arrays.sort(files);
        assertEquals(2, files.length);
        String auto = pref.getString(R.string.sys_bk_auto_name);
        assertTrue(files[0].getName(), files[0].getName().startsWith(auto + "_2_db_"));
        assertTrue(files[1].getName(), files[1].getName().startsWith(auto + "_db_"));
        assertEquals(2, recordCount(files[0]));
        assertEquals(1, recordCount(files[1]));
    }

    private static int recordCount(File file) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select count(*) from rec_table", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }
}
