/*
 * Starts MainMenu through a launcher intent with the first-use flag removed. It expects
 * FirstUsePager to be started, answers it with RESULT_OK and checks that the flag is stored as 1.
 * It then checks the two-page home pager and opens and closes the drawer, advancing its slide with
 * settle. Last, it prints every visible text and writes a PNG of the window. NATIVE graphics mode
 * makes drawing produce real pixels, which both settle and the screenshot rely on.
 */
package com.lib.valneria;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import valneria.viewcontroller.fragment.FirstUsePager;

/**
 * The program's start, as the launcher starts it; also the README's start command, which prints
 * what the home page shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuStartTest {
    @Rule
    public final Servers servers = new Servers();

    @Test
    public void startsWithTutorialThenShowsHomePagerAndDrawer() throws Exception {
        // The Servers rule stores Pref_FirstUse as 1, so removing it makes this start look like
        // the first one.
        prefs().edit().remove("Pref_FirstUse").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainMenu main = Robolectric.buildActivity(MainMenu.class, launcher).setup().get();

        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstUsePager.class.getName(), tutorial.getComponent().getClassName());
        // The result goes back to MainMenu as the tutorial's reply, and the flag must be 1
        // afterwards.
        shadowOf(main).receiveResult(tutorial, Activity.RESULT_OK, null);
        assertEquals(1, prefs().getInt("Pref_FirstUse", 0));
        idle();

        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());

        main.openDrawer();
        settle(main);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(4, menu(main).size()); // pay, recurring, database group, coupon (no magazine without Pro)
        main.closeDrawer();
        settle(main);

        // The decor view covers the whole window, so the text dump and the screenshot include
        // everything drawn.
        View root = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Home page shows:" + texts);
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality value
        // of 100 has no effect.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative, so it resolves against the test run's working directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Lets the drawer's slide run: it moves on at each frame drawn. */
    private static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 20 ms advance the clock 1.2 seconds, and each frame is drawn because the
        // drawer moves on only when drawn.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    private static void collectTexts(View v, StringBuilder out) {
        // INVISIBLE and GONE views are skipped along with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, and each text goes on its own indented line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
