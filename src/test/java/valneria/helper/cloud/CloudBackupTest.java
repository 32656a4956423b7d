/*
 * Exercises cloud backup and restore from the main menu against a stub CloudServer, with every
 * test logged in by setUp first. Backup checks look for the upload under the account on the server
 * and for the success flag in preferences. Restore picks a name from the list dialog and expects
 * the local table to match the backup again. The failure, auto-backup and reminder cases are set
 * up through preferences and tokens before the main screen starts.
 */
package valneria.helper.cloud;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.CloudServer;
import valneria.helper.database.DatabaseHelper;
import valneria.model.DataExpandModel;

/** Cloud backup and restore from the drawer, the auto-backup and the home page's reminder. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Every backup is filed on the stub server under this account: setUp logs in with it and the
     * assertions look up its backups.
     */
    private static final String EMAIL = "amy@mail.example";
    @Rule
    public final Servers servers = new Servers();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = servers.cloud;
        loginAs(cloud, EMAIL, "secret");
    }

    /** Drawer → database → cloud → backup (0) or restore (1). */
    private static void chooseCloudTask(MainMenu main, int which) {
        clickMenu(main, DataExpandModel.EAction.CWCloud);
        pick(which);
    }

    @Test
    public void backsUpAndRestoresFromTheDrawer() throws Exception {
        MainMenu main = startMain();
        // One inserted row makes the database differ from an emptied one, so the restore below can
        // be seen to bring it back.
        new DatabaseHelper(app()).getDatabase().execSQL("insert into rec_table (i_money, i_date, i_type) values ('120', '2026/12/01', 1)");
        chooseCloudTask(main, 0);
        waitFor("backup uploaded", () -> cloud.backupNames(EMAIL).size() == 1);
        waitFor("backup done", () -> prefs().getBoolean("keyIsBackupSuccess", false));
        String name = cloud.backupNames(EMAIL).get(0);
        assertTrue(name, name.startsWith(DatabaseHelper.databaseName + "_") && name.endsWith(".iDB"));
        // The uploaded bytes must equal the database file on disk, byte for byte.
        assertArrayEquals(Files.readAllBytes(app().getDatabasePath(DatabaseHelper.databaseName).toPath()),
                cloud.backupBytes(EMAIL, name));
        ok();

        // Emptying the table before the restore means a count of 1 afterwards can only come from
        // the backup.
        new DatabaseHelper(app()).getDatabase().delete("rec_table", null, null);
        assertEquals("0", query("select count(*) from rec_table"));
        chooseCloudTask(main, 1);
        String listTitle = app().getString(R.string.main_menu7_2);
        // The list appears only after the server answers, so the test waits until the shown dialog
        // carries the list title.
        waitFor("backup list", () -> listTitle.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        AlertDialog list = dialog();
        assertEquals(name, shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        waitFor("restored", () -> ShadowToast.showedToast(app().getString(R.string.cwcloud_restore_ok)));
        assertEquals("1", query("select count(*) from rec_table"));
    }

    @Test
    public void failedUploadIsReported() {
        // Swaps in a token other than the one login stored, keeping the user id. The test expects
        // the upload to fail, the success flag to stay false and the server to hold no backup.
        CloudSession.saveCredentials(app(), "expired-token", CloudSession.getSavedUserId(app()));
        chooseCloudTask(startMain(), 0);
        waitFor("failure", () -> ShadowToast.showedToast(app().getString(R.string.cwc_backup_fail)));
        assertFalse(prefs().getBoolean("keyIsBackupSuccess", false));
        assertTrue(cloud.backupNames(EMAIL).isEmpty());
    }

    @Test
    public void autoBackupLogsInAndUploadsWhenDue() {
        // Auto-backup is on and the last backup is three days old (3 × 86400000 ms); with an empty
        // token the start must log in again before it uploads.
        prefs().edit().putString("keyAutoBackupDB", "1")
                .putLong("keyBackupTime", System.currentTimeMillis() - 3 * 86400000L)
                .putString("key_token", "").commit(); // the session expired; the saved email and password remain
        startMain();
        waitFor("auto backup", () -> cloud.backupNames(EMAIL).size() == 1);
        assertTrue(CloudSession.isLoggedIn(app()));
    }

    @Test
    public void homePageReminderBacksUp() {
        // With keyAlertVer at the app's version string and the last backup ten days old, the test
        // expects the first dialog on start to be the backup reminder, and confirming it to
        // upload.
        prefs().edit().putString("keyAlertVer", app().getString(R.string.app_ver))
                .putLong("keyBackupTime", System.currentTimeMillis() - 10 * 86400000L).commit();
        startMain();
        AlertDialog reminder = dialog();
        assertEquals(app().getString(R.string.main_backuphint), shadowOf(reminder).getTitle().toString());
        ok(reminder);
        waitFor("backup uploaded", () -> cloud.backupNames(EMAIL).size() == 1);
    }
}
