package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Shared steps of the e-invoice job tests: the platform's replacement, the start, waiting. */
public final class EInvoiceTestSupport {
    private EInvoiceTestSupport() {
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static CloudServer cloud;

    /**
     * Starts the replacement (and the cloud's, which the start calls), points the URL settings at
     * them and skips the tutorial.
     */
    public static EInvoiceServer startServer() {
        EInvoiceServer server = EInvoiceServer.start(0);
        try {
            cloud = CloudServer.start(0);
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
        SharedPreferences.Editor e = prefs().edit().putInt("Pref_FirstUse", 1);
        for (Map.Entry<String, String> s : server.urlSettings().entrySet()) e.putString(s.getKey(), s.getValue());
        for (Map.Entry<String, String> s : cloud.urlSettings().entrySet()) e.putString(s.getKey(), s.getValue());
        e.commit();
        AppConfig.init(RuntimeEnvironment.getApplication());
        return server;
    }

    public static void stopServers(EInvoiceServer server) {
        server.stop();
        cloud.stop();
    }

    /** The program's start. */
    public static MainMenu startMain() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        idle();
        return main;
    }

    /** MainMenu's e-invoice button; returns what it started for a result (null: nothing). */
    public static ShadowActivity.IntentForResult clickEInvoice(MainMenu main) {
        main.findViewById(R.id.btn_news).performClick();
        idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void assertStarted(Class<?> activity, int requestCode, ShadowActivity.IntentForResult started) {
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }
}
