package valneria.helper.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.CloudTestSupport.app;
import static stubserver.CloudTestSupport.clickMenu;
import static stubserver.CloudTestSupport.idle;
import static stubserver.CloudTestSupport.loginAs;
import static stubserver.CloudTestSupport.openDatabaseGroup;
import static stubserver.CloudTestSupport.prefs;
import static stubserver.CloudTestSupport.startCloud;
import static stubserver.CloudTestSupport.startMain;
import static stubserver.CloudTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CloudServer;
import valneria.helper.database.DatabaseHelper;
import valneria.model.DataExpandModel;

/** Cloud backup and restore from the drawer, the auto-backup and the home page's reminder. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private static final String EMAIL = "amy@mail.example";
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        loginAs(cloud, EMAIL, "secret");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static long records() {
        DatabaseHelper db = new DatabaseHelper(app());
        try {
            return DatabaseUtils.queryNumEntries(db.getDatabase(), "rec_table");
        } finally {
            db.close();
        }
    }

    private static void addRecord() {
        ContentValues values = new ContentValues();
        values.put("i_Money", "120");
        values.put("i_date", "2026/12/01");
        values.put("i_type", 1);
        DatabaseHelper db = new DatabaseHelper(app());
        db.getDatabase().insert("rec_table", null, values);
        db.close();
    }

    /** Drawer → database → cloud → backup (0) or restore (1). */
    private static void chooseCloudTask(MainMenu main, int which) {
        openDatabaseGroup(main);
        clickMenu(main, DataExpandModel.EAction.CWCloud);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    @Test
    public void backsUpAndRestoresFromTheDrawer() throws Exception {
        MainMenu main = startMain();
        addRecord();
        chooseCloudTask(main, 0);
        waitFor("backup uploaded", () -> cloud.backupNames(EMAIL).size() == 1);
        waitFor("backup done", () -> prefs().getBoolean("keyIsBackupSuccess", false));
        String name = cloud.backupNames(EMAIL).get(0);
        assertTrue(name, name.startsWith(DatabaseHelper.databaseName + "_") && name.endsWith(".iDB"));
        assertArrayEquals(Files.readAllBytes(app().getDatabasePath(DatabaseHelper.databaseName).toPath()),
                cloud.backupBytes(EMAIL, name));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DatabaseHelper db = new DatabaseHelper(app());
        db.getDatabase().delete("rec_table", null, null);
        db.close();
        assertEquals(0, records());
        chooseCloudTask(main, 1);
        String listTitle = app().getString(R.string.main_menu7_2);
        waitFor("backup list", () -> listTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(name, shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        waitFor("restored", () -> ShadowToast.showedToast(app().getString(R.string.cwcloud_restore_ok)));
        assertEquals(1, records());
    }

    @Test
    public void failedUploadIsReported() {
        CloudSession.saveCredentials(app(), "expired-token", CloudSession.getSavedUserId(app()));
        chooseCloudTask(startMain(), 0);
        waitFor("failure", () -> ShadowToast.showedToast(app().getString(R.string.cwc_backup_fail)));
        assertFalse(prefs().getBoolean("keyIsBackupSuccess", false));
        assertTrue(cloud.backupNames(EMAIL).isEmpty());
    }

    @Test
    public void autoBackupLogsInAndUploadsWhenDue() {
        prefs().edit().putString("keyAutoBackupDB", "1")
                .putLong("keyBackupTime", System.currentTimeMillis() - 3 * 86400000L)
                .putString("key_token", "").commit(); // the session expired; the saved email and password remain
        startMain();
        waitFor("auto backup", () -> cloud.backupNames(EMAIL).size() == 1);
        assertTrue(CloudSession.isLoggedIn(app()));
    }

    @Test
    public void homePageReminderBacksUp() {
        prefs().edit().putString("keyAlertVer", app().getString(R.string.app_ver))
                .putLong("keyBackupTime", System.currentTimeMillis() - 10 * 86400000L).commit();
        startMain();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.main_backuphint), shadowOf(reminder).getTitle().toString());
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("backup uploaded", () -> cloud.backupNames(EMAIL).size() == 1);
    }
}
