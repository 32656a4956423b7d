/*
 * Checks the ten-page first-use tutorial, FirstUsePager, in both ways it opens. MainMenu starts it
 * when Pref_FirstUse is absent, and the settings screen opens it from the keyUsage entry.
 * pageImage moves the pager to a position, lets it settle, and reads which drawable the page's
 * first child shows. The close button is hidden at first start. Opened from settings, it is shown
 * and finishes the tutorial when clicked.
 */
package valneria.viewcontroller.fragment;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valneria.viewcontroller.PrefView;

/** The first-use tutorial: ten pages, at the first start and again from the settings. */
@RunWith(RobolectricTestRunner.class)
public class FirstUsePagerTest {

    private static int pageImage(FirstUsePager tutorial, int position) {
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // false skips the scroll animation, and idle() lets the pager create that page before it
        // is looked up.
        pager.setCurrentItem(position, false);
        idle();
        // The page fragment is found by the tag its pager adapter registered: "android:switcher:",
        // the pager id, ":", then the position.
        View page = tutorial.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
        ImageView image = (ImageView) ((ViewGroup) page).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Rule
    public final Servers servers = new Servers();

    @Test
    public void tenPagesAtFirstStartAndClosableFromSettings() {
        // With the flag removed, starting MainMenu opens the tutorial as its next activity.
        prefs().edit().remove("Pref_FirstUse").commit();

        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        Intent first = shadowOf(home).getNextStartedActivity();
        FirstUsePager tutorial = Robolectric.buildActivity(FirstUsePager.class, first).setup().get();
        assertEquals(10, ((ViewPager) tutorial.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(R.drawable.teach_1, pageImage(tutorial, 0));
        // Position 9 is the last of the ten pages and shows teach_11.
        assertEquals(R.drawable.teach_11, pageImage(tutorial, 9));
        assertEquals(View.GONE, tutorial.findViewById(R.id.image_close).getVisibility());

        PrefView settings = Robolectric.buildActivity(PrefView.class).setup().get();
        Preference usage = settings.findPreference("keyUsage");
        // Calls the preference click directly, as a tap on the usage entry would.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), usage);
        Intent again = shadowOf(settings).getNextStartedActivity();
        tutorial = Robolectric.buildActivity(FirstUsePager.class, again).setup().get();
        View close = tutorial.findViewById(R.id.image_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(tutorial.isFinishing());
    }
}
