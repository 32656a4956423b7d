package valneria.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubserver.CloudServer;
import valneria.viewcontroller.ExpenseManagerController;

/** The guide overlay: once on the home page, once on the record editor, tapped through to close. */
@RunWith(RobolectricTestRunner.class)
public class NavigateViewTest {

    private CloudServer cloud;
    private SharedPreferences prefs;

    @Before
    public void pastTutorial() throws Exception {
        cloud = CloudServer.start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : cloud.urlSettings().entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.putInt("Pref_FirstUse", 1).commit();
    }

    @After
    public void stopServer() {
        cloud.stop();
    }

    /** The guide's image (the first view of a layer over the body), or null when there is none. */
    private static ImageView guideImage(Activity activity) {
        ViewGroup body = activity.findViewById(R.id.body);
        for (int i = 0; i < body.getChildCount(); i++) {
            View layer = body.getChildAt(i);
            if (layer instanceof ViewGroup && ((ViewGroup) layer).getChildCount() > 0
                    && ((ViewGroup) layer).getChildAt(0).getId() == R.id.image) {
                return (ImageView) ((ViewGroup) layer).getChildAt(0);
            }
        }
        return null;
    }

    private static int imageRes(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static MainMenu startHome() {
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void homeGuideInEnglishIsShownOnceAndTappedThrough() {
        prefs.edit().putString("keyLang", "en").commit();
        MainMenu home = startHome();
        ImageView image = guideImage(home);
        assertEquals(R.drawable.guide_home_en_1, imageRes(image));
        View overlay = (View) image.getParent();
        overlay.performClick();
        assertEquals(R.drawable.guide_home_en_2, imageRes(image));
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        assertEquals(null, guideImage(startHome()));
    }

    @Test
    public void recordEditorGuideIsShownOnceAndTappedThrough() {
        prefs.edit().putString("keyLang", "zh-TW").commit();
        AppConfig.init(RuntimeEnvironment.getApplication());
        Intent newExpense = new Intent(RuntimeEnvironment.getApplication(), ExpenseManagerController.class)
                .putExtra("kind", "1001").putExtra("modeType", 1).putExtra("Mode_Recording", 0);
        ExpenseManagerController editor = Robolectric.buildActivity(ExpenseManagerController.class, newExpense).setup().get();
        ImageView image = guideImage(editor);
        assertEquals(R.drawable.guide_expense_1, imageRes(image));
        View overlay = (View) image.getParent();
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        editor = Robolectric.buildActivity(ExpenseManagerController.class, newExpense).setup().get();
        assertEquals(null, guideImage(editor));
    }
}
