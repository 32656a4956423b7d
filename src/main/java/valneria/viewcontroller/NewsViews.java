/*
 * An activity that shows the newsview layout and uses ButterKnife to fill its annotated fields
 * with the views that have the matching ids. It sets no listeners and no data on those views.
 * ViewHolder declares only a newslist binding.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lib.valneria.R;

public class NewsViews extends Activity {

	@BindView(R.id.bg_newsview)
	LinearLayout bgNewsview;
	@BindView(R.id.fLogoBack)
	ImageView fLogoBack;
	@BindView(R.id.oCaption)
	TextView oCaption;
	@BindView(R.id.mBtnBack_news)
	Button mBtnBackNews;
	@BindView(R.id.listHeader)
	RelativeLayout listHeader;
	@BindView(R.id.newslist)
	ListView newslist;
	@BindView(R.id.listFooter_rec)
	LinearLayout listFooterRec;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsview);
		// Must run after setContentView, because the views are looked up in the layout inflated
		// there; until then every annotated field is null.
		ButterKnife.bind(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Its field is filled only when an instance is bound against a source view, and nothing in
	 * this class does that.
	 */
	static class ViewHolder {
		@BindView(R.id.newslist)
		ListView newslist;
	}
	
}
