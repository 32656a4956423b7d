/*
 * Shows the e-invoice carrier registration form in a WebView. The form URL carries the saved cloud
 * token, the app name and version, and the OS level as query parameters. RegWebClient routes
 * navigation. On a cloud finish page, the query is parsed into mobile, barcode and verify-code
 * preferences, and the activity ends with RESULT_OK. A cloud redirect page goes to an external
 * viewer under request code 10001. Other URLs load in place. The form is reloaded on start, on any
 * activity result and from the refresh button. Load errors show a toast and fall back to the bare
 * form URL.
 */
package valneria.viewcontroller.einvoice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.cloud.CloudSession;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;

public class EInvoiceRegViewController extends Activity {

    /**
     * The bound views are assigned by the view binder during ButterKnife.bind and nulled again by
     * its unbind.
     */
    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.header)
    RelativeLayout mHeader;
    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.btn_refresh)
    Button mBtnRefresh;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither requestCode nor resultCode is checked, so any returning activity triggers a
        // reload with a freshly built URL. The null check covers a result that arrives while the
        // views are not bound.
        if (mWebView != null) {
            // 從申請載具回來(可能未申請成功)重新reload進去
            // 若是成功另外parse連結再save至local端
            mWebView.loadUrl(buildFormUrl());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.einvoice_reg_layout);
        // Binding must come before setupWebView and applyTheme, because both dereference the bound
        // views.
        ButterKnife.bind(this);
        setupWebView();
        applyTheme();
        AnalyticsHelper.trackScreen(this, "EInvoiceRegView");
        // With no network, the activity shows a toast and finishes. setupWebView has already
        // issued a load by this point.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, getString(R.string.msg_err_openlink));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so on first launch the form is requested twice: once in
        // setupWebView and once here. Later onStart calls reload it with the current token.
        mWebView.loadUrl(buildFormUrl());
    }

    private void setupWebView() {
        mWebView.setWebViewClient(new RegWebClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl(buildFormUrl());

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript, automatic window opening, DOM storage and multiple windows are all turned on
        // for the form page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
    }

    /**
     * Example: token T, app_name X, app_ver 1.0 on API 28 gives
     * AppConfig.einvoiceFormUrl?access_token=T&agent=X/1.0&os=Android/28. Values are inserted
     * without URL encoding.
     */
    private String buildFormUrl() {
        return String.format("%s?access_token=%s&agent=%s&os=%s", AppConfig.einvoiceFormUrl, CloudSession.getSavedToken(this), getString(R.string.app_name) + "/" + getString(R.string.app_ver), "Android/" + Build.VERSION.SDK_INT);
    }

    /**
     * True only for the scheme (https by default) and a host equal, ignoring case, to those of the
     * form URL setting AppConfig.einvoiceFormUrl. A null uri gives false.
     */
    private static boolean isCloudUrl(Uri uri) {
        Uri form = Uri.parse(AppConfig.einvoiceFormUrl);
        String host = form.getHost();
        // form.getScheme() is used without a null check, so einvoiceFormUrl must be an absolute
        // URL with a scheme.
        return uri != null && form.getScheme().equalsIgnoreCase(uri.getScheme())
                && host != null && host.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Reads the text after the first '?' as '&'-separated key=value pairs. For example,
     * '...?mobile=M&barcode=B&verifycode=V' gives three pairs. Each pair is passed to saveField,
     * and then the activity finishes with RESULT_OK.
     */
    private void parseResult(String url) {
        int i = url.indexOf("?");
        if (i < 0) {
            AppUtils.showToast(this, getString(R.string.einvoice_parse_err));
            return;
        }
        String[] params = url.substring(i + 1).split("&");

        // Three pairs are required, but the keys themselves are not checked here. Success does not
        // depend on how many pairs saveField actually stored.
        if (params.length < 3) {
            AppUtils.showToast(this, getString(R.string.einvoice_parse_err));
            return;
        }

        // An exception from any preference write lands in the catch. The catch shows a toast and
        // leaves the activity open, and fields saved before the failure stay saved.
        try {
            int cnt = 0;
            for (String field : params) {

                if (saveField(field))
                    cnt++;
            }

            AnalyticsHelper.trackScreen(this, "EInvoiceRegView.RegisterDone");


            setResult(RESULT_OK);
            finish();

        } catch (Exception e) {
            AppUtils.showToast(this, getString(R.string.einvoice_parse_err));
            e.printStackTrace();
        }
    }

    /**
     * Splits one pair on '=' and accepts exactly two parts. 'mobile=' splits into one part, and a
     * value containing '=' splits into more than two, so both are rejected. Keys match ignoring
     * case, and values are stored without URL decoding. Returns true only when one of the three
     * known keys was stored.
     */
    private boolean saveField(String field) {

        String[] kv = field.split("=");
        if (kv == null || kv.length != 2) {
            return false;

        }

        if (kv[0].equalsIgnoreCase("mobile")) {
            AppUtils.setStringPref(this, "keyMobileNumber", kv[1]);
            return true;
        }

        if (kv[0].equalsIgnoreCase("barcode")) {
            AppUtils.setStringPref(this, "keyMobileCode", kv[1]);
            return true;
        }

        if (kv[0].equalsIgnoreCase("verifycode")) {
            AppUtils.setStringPref(this, "keyVerifyCode", kv[1]);

            return true;
        }

        return false;
    }

    /**
     * Decides where every navigation in the form WebView goes, and recovers from load errors.
     */
    class RegWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean processed = false;

            Uri uri = Uri.parse(url);
            boolean fromCloud = isCloudUrl(uri);
            String path = uri.getPath();

            // A finish URL must have the cloud scheme and host, a path ending in
            // gateway_finish.php, and a non-null query. A finish page without a query falls
            // through to the last branch and loads in the WebView.
            if (fromCloud && path != null && path.endsWith("gateway_finish.php") && uri.getQuery() != null) {

                parseResult(url);
                processed = true;

            } else if (fromCloud && path != null && path.endsWith("einvoice/redirect_etax.php")) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                processed = true;
                // The URL opens with ACTION_VIEW outside the WebView. When that activity returns,
                // onActivityResult reloads the form.
                startActivityForResult(intent, 10001);

            } else {
                // Any other URL, including non-cloud ones, is loaded in this same WebView. true is
                // returned on every branch.
                view.loadUrl(url);
                processed = true;
            }

            return processed;

        }

        /**
         * On a load error the view is stopped, cleared and stepped back, then, unless the form itself
         * failed, the form URL is loaded without the query parameters added by buildFormUrl.
         * Exceptions from stopLoading and
         * clearView are swallowed so the remaining steps still run.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                view.stopLoading();
            } catch (Exception e) {
            }
            try {
                view.clearView();
            } catch (Exception e) {
            }
            if (view.canGoBack()) {
                view.goBack();
            }
            if (!AppUtils.isNetworkAvailable(EInvoiceRegViewController.this)) {
                AppUtils.showToast(EInvoiceRegViewController.this, getString(R.string.msg_err_openlink));
            } else {
                AppUtils.showToast(EInvoiceRegViewController.this, getString(R.string.msg_web_recive_error));
            }
            // startsWith matches the form URL with or without its query, so a failure of the form
            // page itself is not retried here, which keeps a failing form from reloading
            // endlessly.
            if (failingUrl != null && !failingUrl.startsWith(AppConfig.einvoiceFormUrl)) {
                view.loadUrl(AppConfig.einvoiceFormUrl);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


    }


    @OnClick({R.id.btn_back, R.id.btn_refresh})
    public void onViewClicked(View view) {
        AppConfig.clickFeedback(this);
        // The view id selects the action. Back finishes the activity. Refresh reloads the form
        // through buildFormUrl, which picks up the current saved token.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refresh:
                mWebView.loadUrl(buildFormUrl());
                break;
        }
    }

    private void applyTheme() {
        // The header background and both button text colors come from ThemeLib. The refresh button
        // reuses the back-button color.
        ThemeLib themeLib = new ThemeLib(this);
        mHeader.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.HeaderBG));
        mBtnBack.setTextColor(ContextCompat.getColorStateList(this, themeLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
        mBtnRefresh.setTextColor(ContextCompat.getColorStateList(this, themeLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
    }
}
