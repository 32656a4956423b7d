/*
 * Activity that shows the URL from the KEYS_URL extra in a web view under a themed header whose
 * title depends on the WebMode from KEYS_MODE. onCreate binds views through Butter Knife before
 * touching them, then sets the title, configures and loads the web view, and applies the theme.
 * Links load in the same view. A URL containing the configured payment result address also goes to
 * PaymentResultHandler. Load errors stop the page, step back unless in pay-center mode, and show a
 * toast chosen by network availability.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.PaymentResultHandler;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;

public class WebViewController extends Activity {

	// region UI Members
	@BindView(R.id.webView)
	WebView mWebView;
	@BindView(R.id.header)
	RelativeLayout mHeader;
	@BindView(R.id.btn_back)
	Button mBtnBack;
	@BindView(R.id.btn_refresh)
	Button mBtnRefresh;
	@BindView(R.id.root)
	LinearLayout mRoot;
	@BindView(R.id.title)
	TextView mTitle;
	// endregion

	// region Private Members
	private String url;
	// endregion

	// region Public Members
	public WebMode mode = WebMode.News;
	// endregion

	// region Public Enums
	public enum WebMode {
		None,
		News,
		PayCenter,
		Magazine
	}
	// endregion

	// region Internal Classes
	class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True means the URL was handled here by loading it in the same view. False for the
			// payment result lets the web view load it normally after the handler runs.
			boolean bRet = true;
			if (url.indexOf(AppConfig.payResultUrl) >= 0) {
				PaymentResultHandler payResultHandler = new PaymentResultHandler();
				payResultHandler.handlePayResult(WebViewController.this, url);
				bRet = false;
			} else {
				view.loadUrl(url);
			}
			return bRet;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				view.stopLoading();
			} catch (Exception ignore) {
			}

			try {
				view.clearView();
			} catch (Exception ignore) {
			}

			// In pay-center mode history is left untouched. Other modes go back one page when one
			// exists.
			if (mode != WebMode.PayCenter) {
				if (view.canGoBack()) {
					view.goBack();
				}
			}

			if (!AppUtils.isNetworkAvailable(WebViewController.this)) {
				AppUtils.showToast(WebViewController.this, getString(R.string.msg_err_openlink));
			} else {
				AppUtils.showToast(WebViewController.this, getString(R.string.msg_web_recive_error));
			}

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_layout);

		ButterKnife.bind(this);

		url = getIntent().getStringExtra("KEYS_URL");
		if (getIntent().getSerializableExtra("KEYS_MODE") != null) {
			mode = (WebMode) getIntent().getSerializableExtra("KEYS_MODE");
		}
		// The network check below runs either way, so with no network the activity finishes even
		// after setup.
		if (AppUtils.isEmpty(url)) {
			finish();
		} else {
			updateTitle();
			configureWebView();
			applyTheme();
		}

		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.msg_err_openlink));
			finish();
		}
	}

	/**
	 * Both header buttons route here through the binder's debounced listeners.
	 */
	@OnClick(value = {R.id.btn_back, R.id.btn_refresh})
	public void onViewClicked(View view) {
		switch (view.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_refresh:
				mWebView.reload();
				break;
		}
	}

	private void updateTitle() {
		switch (mode) {
			case None:
				mTitle.setText(getString(R.string.web_name_normal));
				break;
			case Magazine:
			case News:
				mTitle.setText(getString(R.string.title_news_content));
				break;
			case PayCenter:
				mTitle.setText(getString(R.string.web_name_pay_center));
				break;
		}
	}

	private void configureWebView() {
		mWebView.setWebViewClient(new WebClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.loadUrl(url);
		WebSettings settings = mWebView.getSettings();
		// Scripts, DOM storage and script-opened windows are enabled. Wide viewport with overview
		// mode fits the page width to the screen.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setBuiltInZoomControls(true);
	}

	private void applyTheme() {
		ThemeLib theme = new ThemeLib(this);
		int hdrRes = theme.getResId(ThemeLib.EBgMode.HeaderBG);
		mHeader.setBackgroundResource(hdrRes);
		// Both header buttons take the theme's back-button colour.
		mBtnBack.setTextColor(ContextCompat.getColor(this, theme.getResId(ThemeLib.EBgMode.BtnBackColor)));
		mBtnRefresh.setTextColor(ContextCompat.getColor(this, theme.getResId(ThemeLib.EBgMode.BtnBackColor)));
	}
}
