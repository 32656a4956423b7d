package stubserver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;

import valneria.helper.cloud.CloudSession;
import valneria.model.DataExpandModel;

/** Shared steps of the cloud job tests: the replacement cloud, the start, waiting for AsyncTasks. */
public final class CloudTestSupport {
    private CloudTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Starts the cloud's replacement, points the URL settings at it and skips the tutorial. Static
     * state that a real start begins afresh is reset: the home page's "skip backup reminder" and
     * Butterknife's click debouncing (its flag outlives a test whose last click was never followed
     * by a looper run, and would swallow this test's first click).
     */
    public static CloudServer startCloud() throws Exception {
        AppConfig.backupReminderSkipped = 0;
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        CloudServer cloud = CloudServer.start(0);
        SharedPreferences.Editor e = prefs().edit();
        for (Map.Entry<String, String> s : cloud.urlSettings().entrySet()) {
            e.putString(s.getKey(), s.getValue());
        }
        e.putInt("Pref_FirstUse", 1).commit();
        AppConfig.init(app());
        return cloud;
    }

    /** The program's start, as the launcher starts it. */
    public static MainMenu startMain() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        idle();
        return main;
    }

    /** The session a login leaves (an account on the cloud, email, password, token, user id, bound). */
    public static void loginAs(CloudServer cloud, String email, String password) throws Exception {
        if (!cloud.hasUser(email)) {
            cloud.addUser(email, password);
        }
        Response reply = new OkHttpClient().newCall(new Request.Builder()
                .url(AppConfig.cloudApiUrl + "/Members/login")
                .post(new FormBody.Builder().add("email", email).add("password", password).build())
                .build()).execute();
        JSONObject json = new JSONObject(reply.body().string());
        prefs().edit().putString("keyCWC_email", email).putString("keyCWC_pass", password).commit();
        CloudSession.saveCredentials(app(), json.getString("id"), json.getString("userId"));
        CloudSession.setBoundToCloud(app(), true);
    }

    /** Position of the drawer entry with this action, -1 when the drawer doesn't show it. */
    public static int menuPosition(MainMenu main, DataExpandModel.EAction action) {
        ListView menu = main.findViewById(R.id.listview_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((DataExpandModel) menu.getAdapter().getItem(i)).action == action) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the drawer entry with this action. */
    public static void clickMenu(MainMenu main, DataExpandModel.EAction action) {
        ListView menu = main.findViewById(R.id.listview_menu);
        int position = menuPosition(main, action);
        menu.performItemClick(null, position, position);
        idle();
    }

    /** Opens the drawer's database group, which holds the cloud, backup, restore and export entries. */
    public static void openDatabaseGroup(MainMenu main) {
        main.openDrawer();
        idle();
        if (menuPosition(main, DataExpandModel.EAction.CWCloud) >= 0) {
            return;
        }
        ListView menu = main.findViewById(R.id.listview_menu);
        int position = menuPosition(main, DataExpandModel.EAction.DatabaseMneu);
        menu.getChildAt(position - menu.getFirstVisiblePosition()).findViewById(R.id.group1).performClick();
        idle();
    }

    /** Clicks a view and runs the main looper (which also re-enables Butterknife's debouncing). */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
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
}
