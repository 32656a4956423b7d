/*
 * Robolectric tests for the news screen opened from the home page's bottom bar, for its unread
 * badge and for the notice toast, all fed by the test cloud server. Starting MainMenu fetches the
 * feed and the notice in the background, which sets the badge and the notice text shown on resume.
 * Opening the news saves the newest date seen, which clears the badge and stops the notice from
 * showing on a later start. openNews asserts that the bar button started NewsView and builds it
 * from that intent.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** News from the home page's bottom bar, its badge and the notice text. */
@RunWith(RobolectricTestRunner.class)
public class NewsViewTest {
    @Rule
    public final Servers servers = new Servers();

    private static NewsView openNews(MainMenu main) {
        click(main, R.id.mBtnNewsGroup);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewsView.class, intent).setup().get();
    }

    @Test
    public void listsTheFeedOpensAnArticleAndClearsTheBadge() {
        servers.cloud.addNews("記帳小技巧", "2026/12/01", "每天記一筆。");
        servers.cloud.addNews("年終預算", "2026/12/05", "先訂預算。");
        // The notice carries the newest article's date and a text.
        servers.cloud.setNotice("2026/12/05", "新文章");
        MainMenu main = startMain();
        View badge = main.findViewById(R.id.mNotify);
        waitFor("news badge", () -> badge.getVisibility() == View.VISIBLE);
        // The notice toast is shown on resume, so resume is called again after the badge has
        // appeared.
        getInstrumentation().callActivityOnResume(main);
        assertEquals("新文章", ShadowToast.getTextOfLatestToast());

        NewsView news = openNews(main);
        // Opening the news stores the newest date, which later starts compare against.
        assertEquals("2026/12/05", prefs().getString("keyNotifyDate", ""));
        assertEquals(View.INVISIBLE, badge.getVisibility());
        ListView list = news.findViewById(R.id.newslist);
        waitFor("news list", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount()); // the partner page for non-members, then the feed
        // Row 2 holds the second feed entry.
        View row = row(list, 2);
        assertEquals("年終預算", ((TextView) row.findViewById(R.id.newsTitle)).getText().toString());
        assertEquals("2026/12/05", ((TextView) row.findViewById(R.id.newsDate)).getText().toString());
        ImageView picture = row.findViewById(R.id.newsPic);
        // Pictures load from the server in the background.
        waitFor("news picture", () -> picture.getDrawable() instanceof BitmapDrawable);

        // The click opens the article in the web view in news mode, with a URL built from the
        // server base and the article number.
        list.performItemClick(row, 2, 2);
        Intent article = shadowOf(news).getNextStartedActivity();
        assertEquals(WebViewController.class.getName(), article.getComponent().getClassName());
        assertEquals(servers.cloud.baseUrl() + "/news/article/2", article.getStringExtra("KEYS_URL"));
        assertEquals(WebViewController.WebMode.News, article.getSerializableExtra("KEYS_MODE"));

        MainMenu again = startMain();
        // Once the stored date matches, the notice text is emptied and the badge stays hidden.
        waitFor("notice checked", () -> AppConfig.noticeText.isEmpty());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.mNotify).getVisibility());
        int toasts = ShadowToast.shownToastCount();
        getInstrumentation().callActivityOnResume(again);
        // This resume shows no new toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void loadingDialogClosesWhenTheFeedFails() {
        MainMenu main = startMain();
        // The server is stopped before the screen opens, so the feed request fails.
        servers.cloud.stop();
        NewsView news = openNews(main);
        // The loading dialog closes on failure too, the screen stays open and no adapter is set.
        waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(news.isFinishing());
        assertEquals(null, ((ListView) news.findViewById(R.id.newslist)).getAdapter());
    }
}
