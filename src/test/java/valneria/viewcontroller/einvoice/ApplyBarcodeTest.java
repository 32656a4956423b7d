/*
 * Walks the mobile-barcode application screen, EInvoiceRegViewController, through its WebView flow
 * against the e-invoice test server. The first test opens the screen from the bind screen and uses
 * OkHttp to replay the requests the WebView would make: form load, GET submit and redirect. It
 * hands the finish URL to the screen's WebViewClient, then follows the issued carrier into
 * preferences, the screen result and the bind screen's fields. The other tests check which URLs
 * the client sends to a browser and which it loads in place. They also check that a load error
 * leaves the form as the last loaded URL.
 */
package valneria.viewcontroller.einvoice;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import valneria.helper.cloud.CloudSession;

/** Apply for a mobile barcode (EInvoiceRegViewController, request 20002) from the bind screen. */
@RunWith(RobolectricTestRunner.class)
public class ApplyBarcodeTest {

    /**
     * Provides the e-invoice server that serves the form, accepts the submit and issues the
     * carrier.
     */
    @Rule
    public final Servers servers = new Servers();

    @Test
    public void finishPageStoresTheNewBarcodeAndFillsTheBindScreen() throws Exception {
        // Without this flag the bind screen opens with its first-use dialog, as BindBarcodeTest's
        // first-use test shows.
        prefs().edit().putInt("Pref_FirstMobileBarcodeUse", 1).commit();
        // The saved token TOKEN1 appears as access_token in the form URL checked below.
        CloudSession.saveCredentials(app(), "TOKEN1", "user1");
        EInvoiceViewController bind = BindBarcodeTest.openBindScreen();
        bind.findViewById(R.id.btn_reg).performClick();
        ShadowActivity.IntentForResult reg = shadowOf(bind).getNextStartedActivityForResult();
        assertStarted(EInvoiceRegViewController.class, 20002, reg);

        EInvoiceRegViewController screen = Robolectric.buildActivity(EInvoiceRegViewController.class, reg.intent).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        String formUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(formUrl, formUrl.startsWith(AppConfig.einvoiceFormUrl + "?access_token=TOKEN1&"));

        // What the WebView does: load the form, submit it (GET), and offer the redirect to its client.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        // The form must submit to apply_submit.php, which the next step resolves against the form
        // URL.
        try (Response form = http.newCall(new Request.Builder().url(formUrl).build()).execute()) {
            assertTrue(form.body().string().contains("action=\"apply_submit.php\""));
        }
        // Resolving the relative action against the form URL mirrors how the WebView builds the
        // submit address; the @ in the email is percent-encoded as %40.
        HttpUrl submit = HttpUrl.get(formUrl).resolve("apply_submit.php?access_token=TOKEN1&mobile=0912345678&email=a%40b.tw");
        String finishUrl;
        try (Response r = http.newCall(new Request.Builder().url(submit).build()).execute()) {
            // Redirects are off on this client, so Location holds the finish URL itself instead of
            // the response being followed to it.
            finishUrl = r.header("Location");
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true return means the screen handles the finish URL itself rather than letting the
        // WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, finishUrl));

        // issuedCarrier gives the barcode first and the verify code second, matching the two
        // preference keys checked below.
        String[] issued = servers.einvoice.issuedCarrier("0912345678");
        assertEquals("0912345678", prefs().getString("keyMobileNumber", ""));
        assertEquals(issued[0], prefs().getString("keyMobileCode", ""));
        assertEquals(issued[1], prefs().getString("keyVerifyCode", ""));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The result is delivered with a null data intent, so the values the bind screen fills in
        // cannot come from result extras.
        shadowOf(bind).receiveResult(reg.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(issued[0], ((EditText) bind.findViewById(R.id.edit_barcode)).getText().toString());
        assertEquals(issued[1], ((EditText) bind.findViewById(R.id.edit_verify)).getText().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(issued[1]));
    }

    @Test
    public void etaxPageOpensInTheBrowserAndOtherPagesStayInside() {
        // Built with no intent at all, the screen still installs the WebViewClient used below.
        EInvoiceRegViewController screen = Robolectric.buildActivity(EInvoiceRegViewController.class).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The etax redirect is handed off: the client returns true and starts an ACTION_VIEW
        // activity for result 10001.
        assertTrue(client.shouldOverrideUrlLoading(web, servers.einvoice.baseUrl() + "/einvoice/redirect_etax.php"));
        ShadowActivity.IntentForResult browser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        assertEquals(10001, browser.requestCode);

        // Any other URL is loaded in the WebView itself and the screen stays open; the return
        // value is not checked here.
        client.shouldOverrideUrlLoading(web, servers.einvoice.baseUrl() + "/einvoice/apply_submit.php?mobile=1");
        assertEquals(servers.einvoice.baseUrl() + "/einvoice/apply_submit.php?mobile=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void formThatFailsToLoadIsNotLoadedAgain() {
        CloudSession.saveCredentials(app(), "TOKEN1", "user1");
        EInvoiceRegViewController screen = Robolectric.buildActivity(EInvoiceRegViewController.class).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        String formUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(formUrl, formUrl.startsWith(AppConfig.einvoiceFormUrl));

        // A host-lookup failure on the form itself; after the main looper runs, the form must
        // still be the last loaded URL.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", formUrl);
        idle();
        assertEquals(formUrl, shadowOf(web).getLastLoadedUrl());
    }
}
