/*
 * Shows a news list. onCreate starts a background download of the feed at AppConfig.newsFeedUrl.
 * When the download finishes, parseNewsJson fills five parallel lists that NewsAdapter reads by
 * row position. When the package name matches and MemberHelper reports Pro is not active, an empty
 * placeholder entry is put at index 0 of every list, and that row shows an embedded WebView of
 * newsUrl instead of a title, date and picture. Tapping a row, or a WebView navigation away from
 * newsUrl, opens WebViewController in News mode. The back button and cancelling the loading dialog
 * both finish with RESULT_CANCELED.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.MemberHelper;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.utils.AppUtils;
import valneria.utils.http.ImageLoader;
import valneria.view.ItemMoveListener;
import valneria.view.RemoveListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsView extends Activity {

    /**
     * The intent that started this activity, handed back through setResult when the user leaves
     * with back or by cancelling the loading dialog.
     */
    Intent callerIntent;
    private ProgressDialog progressDialog;
    public ImageLoader imageLoader;
	private ListView listView;
	private Button backButton;
    private NewsAdapter adapter;
    // When set, the first row shows the embedded news page instead of a news item
    private boolean showHeaderWebView = false;
    private final String newsUrl = "http://www.moneynet.com.tw/twn-mobile.html";
    /**
     * The five lists always move together: index i in each one describes the same row, and
     * getCount uses rowIds.size() for all of them.
     */
    private List<Integer> rowIds = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private List<String> imageUrls = new ArrayList<>();
    private List<String> links = new ArrayList<>();
    private List<String> dates = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before setContentView. A failure is printed and
        // swallowed so the layout still gets set.
        try {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        AppConfig.initActivity(this, AppConfig.fullScreen);
        setContentView(R.layout.newsview);
        setTitle(getResources().getString(R.string.app_name));

        // The header WebView row is used only under this exact package name and only when Pro is
        // not active; in every other case the list holds feed items alone.
        if (getPackageName().equalsIgnoreCase("com.lib.valneria")) {
            if (!MemberHelper.isProActive(this)) {
                showHeaderWebView = true;
            }
        }

        backButton = (Button) findViewById(R.id.mBtnBack_news);
        backButton.setOnClickListener(backClickListener);

        rowIds.clear();
        links.clear();
        titles.clear();
        dates.clear();
        imageUrls.clear();

        callerIntent = this.getIntent();
        imageLoader = new ImageLoader(this);
        imageLoader.init();

        listView = (ListView) findViewById(R.id.newslist);
        listView.setDivider(null);
        listView.setOnItemClickListener(itemClickListener);

        AnalyticsHelper.trackScreen(NewsView.this, "/NewsZone");

        // The download runs off the main thread. The ListView has no adapter, and so stays empty,
        // until onPostExecute installs one.
        NewsAsyncTask newsAsyncTask = new NewsAsyncTask();
        newsAsyncTask.execute();

        // An optional "URL" extra is opened with ACTION_VIEW by whatever app handles it, while
        // this activity goes on loading behind it.
        Intent i = getIntent();
        String url = i.getStringExtra("URL");
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        // With no network the user gets a toast and the activity finishes.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(NewsView.this, "Network Error!");
            this.finish();
        }
    }

    private class NewsAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancellable, so the back key runs the cancel
            // listener below.
            progressDialog = ProgressDialog.show(NewsView.this, "", "Loading. Please wait...", true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // cancel(true) may interrupt doInBackground, and a cancelled AsyncTask does
                    // not call onPostExecute, so the activity closes without ever building the
                    // list.
                    cancel(true);
                    progressDialog.dismiss();
                    setResult(RESULT_CANCELED, callerIntent);
                    finish();
                }
            });
        }

        /**
         * Fetches the news feed.
         * @param params No parameters
         * @return the response body, or an empty string on failure
         */
        @Override
        protected String doInBackground(String... params) {
            return downloadPage(AppConfig.newsFeedUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // downloadPage returns "" after an IOException or for an empty body; in that case no
            // adapter is set and the list stays blank.
            if (!result.equalsIgnoreCase("")) {
                parseNewsJson(result);
                // The adapter holds no copy of the data: it reads the activity's lists directly,
                // so they must be filled before this point.
                adapter = new NewsAdapter(NewsView.this);
                listView.setAdapter(adapter);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Called from getView each time the header row is bound, so the page is loaded again on every
     * rebind of that row.
     */
    private void configureWebView(WebView webView) {
        webView.loadUrl(newsUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
    }
	
	public class NewsAdapter extends BaseAdapter implements ItemMoveListener, RemoveListener {

		private LayoutInflater inflater;

        public NewsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return rowIds.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the feed index stored in rowIds, not the position. Example: a header plus
			// three items gives rowIds [0,0,1,2], so positions 0 and 1 both return 0.
			return rowIds.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            RowHolder holder;
            // Rows are inflated once and their children are cached in a RowHolder kept in the tag.
            // Each inflated row gets its own NewsWebViewClient, which recycled rows keep.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.news_rowlayout, null);
                holder = new RowHolder();
                holder.group = (LinearLayout) convertView.findViewById(R.id.group);
                holder.title = (TextView) convertView.findViewById(R.id.newsTitle);
                holder.date = (TextView) convertView.findViewById(R.id.newsDate);
                holder.picture = (ImageView) convertView.findViewById(R.id.newsPic);

                holder.webView = (WebView) convertView.findViewById(R.id.webView);
                holder.webView.setWebViewClient(new NewsWebViewClient());
                holder.webView.setWebChromeClient(new WebChromeClient());
                convertView.setTag(holder);

            } else {
                holder = (RowHolder) convertView.getTag();
            }

            // A recycled view may have served as either kind of row, so both branches set the
            // visibility of both the WebView and the item group.
            if (position == 0 && showHeaderWebView) {

                holder.webView.setVisibility(View.VISIBLE);
                configureWebView(holder.webView);
                holder.group.setVisibility(View.GONE);
            } else {

                holder.webView.setVisibility(View.GONE);
                holder.group.setVisibility(View.VISIBLE);
                holder.title.setText(titles.get(position));
                holder.date.setText(dates.get(position));
                // A failure while loading the picture is only printed, and the row still shows its
                // title and date.
                try {

                    imageLoader.displayImage(imageUrls.get(position), holder.picture);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            return convertView;
		}

        private class RowHolder {

            LinearLayout group;
            TextView title;
            TextView date;
            ImageView picture;
            WebView webView;
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {

        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Vibration happens only when AppConfig enables it, for the duration AppConfig gives.
            if (AppConfig.vibrateEnabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(AppConfig.vibrateDuration);
            }
            setResult(RESULT_CANCELED, callerIntent);
            finish();
        }
    };

    class NewsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true means the WebView never follows a link by itself. Example: a URL that
            // starts with newsUrl is loaded again in the same view, and any other URL opens
            // WebViewController instead.
            boolean result = true;
            if (url.startsWith(newsUrl)) {
                view.loadUrl(url);
            } else {
                Intent intent = new Intent();
                intent.setClass(NewsView.this, WebViewController.class);
                intent.putExtra("KEYS_URL", url);
                intent.putExtra("KEYS_MODE", WebViewController.WebMode.News);
                NewsView.this.startActivity(intent);
            }
            return result;
        }
    }

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
	        if (AppConfig.vibrateEnabled) {
	            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	            vibrator.vibrate(AppConfig.vibrateDuration);
	        }

            AnalyticsHelper.trackScreen(NewsView.this, "/NewsZone_Click");
            Intent intent = new Intent();
            intent.setClass(NewsView.this, WebViewController.class);
            // The position indexes links directly. With the header present, position 0 holds the
            // placeholder "" link and feed item i sits at position i+1.
            intent.putExtra("KEYS_URL", links.get(position));
            intent.putExtra("KEYS_MODE", WebViewController.WebMode.News);
            startActivity(intent);
	    }
	};

	@Override
    public void onDestroy() {
        // Dismisses the dialog if the activity is destroyed while loading, so the dialog window
        // does not outlive its activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
	    super.onDestroy();
	}

    /**
     * Makes a blocking OkHttp call with a new client each time, so it must run off the main
     * thread, as it does from doInBackground. It returns "" when an IOException occurs.
     */
    public String downloadPage(String url) {

        String result = "";
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            result = response.body().string();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses the news feed JSON into the row lists.
     *
     * @param jsonString JSON text whose "contents" field holds the news array
     */
    public void parseNewsJson(String jsonString) {

        try {
            // "contents" holds the array as a string, so it is parsed twice. Example:
            // {"contents":"[{\"title\":...}]"} first yields the text of the array, then the
            // JSONArray itself.
            String newsJsonString = new JSONObject(jsonString).getString("contents");
            JSONArray newsJsonArray = new JSONArray(newsJsonString);
            // The lists are cleared only after both parses succeed, so a payload whose "contents"
            // is malformed leaves the previous rows in place.
            rowIds.clear();
            links.clear();
            titles.clear();
            dates.clear();
            imageUrls.clear();

            // The placeholder takes index 0 in all five lists, which keeps them aligned and shifts
            // every feed item down by one position.
            if (showHeaderWebView) {

                rowIds.add(0);
                titles.add("");
                imageUrls.add("");
                links.add("");
                dates.add("");
            }

            for (int i = 0; i < newsJsonArray.length(); i++) {

                titles.add(newsJsonArray.getJSONObject(i).getString("title"));
                imageUrls.add(newsJsonArray.getJSONObject(i).getString("img"));
                links.add(newsJsonArray.getJSONObject(i).getString("link"));
                dates.add(newsJsonArray.getJSONObject(i).getString("pubDate"));
                // rowIds stores i, the item's index in the feed, not its row position.
                rowIds.add(i);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
