/*
 * Checks the guide overlay on the home screen and on the record editor. Each test checks which
 * drawable shows first and that each tap moves to the next image or, after the last, hides the
 * layer. A second start of the same screen must show no guide. The language preference picks the
 * image set, so each test writes keyLang before starting.
 */
package valneria.view;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valneria.viewcontroller.ExpenseManagerController;

/** The guide overlay: once on the home page, once on the record editor, tapped through to close. */
@RunWith(RobolectricTestRunner.class)
public class NavigateViewTest {

    @Rule
    public final Servers servers = new Servers();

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
        // Robolectric records the resource a drawable was created from, so images are compared by
        // resource id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeGuideInEnglishIsShownOnceAndTappedThrough() {
        prefs().edit().putString("keyLang", "en").commit();
        MainMenu home = startMain();
        ImageView image = guideImage(home);
        assertEquals(R.drawable.guide_home_en_1, imageRes(image));
        View overlay = (View) image.getParent();
        overlay.performClick();
        assertEquals(R.drawable.guide_home_en_2, imageRes(image));
        overlay.performClick();
        // The home guide has two images, so the second tap hides the overlay instead of advancing.
        assertEquals(View.GONE, overlay.getVisibility());

        assertEquals(null, guideImage(startMain()));
    }

    @Test
    public void recordEditorGuideIsShownOnceAndTappedThrough() {
        prefs().edit().putString("keyLang", "zh-TW").commit();
        AppConfig.init(app());
        ExpenseManagerController editor = startEditor(gridButton0());
        ImageView image = guideImage(editor);
        assertEquals(R.drawable.guide_expense_1, imageRes(image));
        View overlay = (View) image.getParent();
        overlay.performClick();
        // The editor's guide has one image, so a single tap hides it.
        assertEquals(View.GONE, overlay.getVisibility());

        editor = startEditor(gridButton0());
        assertEquals(null, guideImage(editor));
    }
}
