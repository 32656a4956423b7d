/*
 * Drives the drawer's pay and magazine entries from MainMenu into WebViewController. It checks the
 * intent the page receives, the title and URL it shows, and how its WebView client handles a link.
 * The first two tests log in against the cloud server from the Servers rule and start the main
 * screen. They click a menu action, take the started intent through nextStarted, then build the
 * page from that same intent. The last test builds the page from a hand-made intent that carries
 * no mode extra.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valneria.helper.MemberHelper;
import valneria.helper.cloud.CloudSession;
import valneria.model.DataExpandModel;

/** The drawer's pay and magazine pages. */
@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {
    /**
     * Supplies the cloud server the tests log in to and fetch portal pages from.
     */
    @Rule
    public final Servers servers = new Servers();

    /**
     * Fails unless MainMenu's next started activity is the given screen class, so a wrong
     * navigation is caught before any extra is read.
     */
    private static Intent nextStarted(MainMenu main, Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void payPageOpensWithTheSessionAndItsResultStaysUnpaid() throws Exception {
        loginAs(servers.cloud, "amy@mail.example", "secret");
        MainMenu main = startMain();
        clickMenu(main, DataExpandModel.EAction.Pay);
        Intent intent = nextStarted(main, WebViewController.class);
        String url = intent.getStringExtra("KEYS_URL");
        // The URL carries the token saved at login as its access_token parameter, so it can only
        // be built after loginAs has stored it.
        assertEquals(AppConfig.portalUrl + "/pay?access_token=" + CloudSession.getSavedToken(app()), url);
        assertEquals(WebViewController.WebMode.PayCenter, intent.getSerializableExtra("KEYS_MODE"));

        // Built from the captured intent, so the page sees exactly the URL and mode extras
        // MainMenu sent.
        WebViewController page = Robolectric.buildActivity(WebViewController.class, intent).setup().get();
        assertEquals(page.getString(R.string.web_name_pay_center), ((TextView) page.findViewById(R.id.title)).getText().toString());
        WebView web = page.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The page the portal serves for this token links to the pay result; the app hands that to the store.
        String html = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        // The first href in the served page is taken as the pay-result link; the assertion prints
        // the whole page if none is found.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        // Calling the client directly stands in for the WebView following the link; the expected
        // outcome is the unpaid toast with the pro flag still off.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        assertTrue(ShadowToast.showedToast("付款未完成"));
        assertFalse(MemberHelper.isProActive(app()));
    }

    @Test
    public void magazineEntryOpensTheBookshelfForPro() throws Exception {
        loginAs(servers.cloud, "amy@mail.example", "secret");
        // Gives the account a serial valid for one more day (now plus 86400 seconds); the menu is
        // then polled until the magazine entry appears before it is clicked.
        servers.cloud.addSerial("amy@mail.example", "1", System.currentTimeMillis() / 1000 + 86400);
        MainMenu main = startMain();
        waitFor("magazine entry", () -> menu(main).contains(DataExpandModel.EAction.MAGAZINE));
        clickMenu(main, DataExpandModel.EAction.MAGAZINE);
        Intent intent = nextStarted(main, WebViewController.class);
        assertEquals(AppConfig.portalUrl + "/bookshelf?access_token=" + CloudSession.getSavedToken(app()),
                intent.getStringExtra("KEYS_URL"));

        WebViewController page = Robolectric.buildActivity(WebViewController.class, intent).setup().get();
        // The magazine page is titled with title_news_content rather than a pay-center title.
        assertEquals(page.getString(R.string.title_news_content), ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void opensWithoutAMode() {
        // Only KEYS_URL is set; the page must stay open and fall back to the News mode.
        Intent intent = new Intent(app(), WebViewController.class).putExtra("KEYS_URL", servers.cloud.baseUrl() + "/news/article/1");
        WebViewController page = Robolectric.buildActivity(WebViewController.class, intent).setup().get();
        assertFalse(page.isFinishing());
        assertEquals(WebViewController.WebMode.News, page.mode);
    }
}
