/*
 * Shows an e-invoice help screen. After binding its views it fills two text blocks with HTML
 * containing red-highlighted spans, applies themed header and back-button colours, and reports the
 * screen to analytics. The back button closes the screen. Each of the four index buttons
 * smooth-scrolls the scroll view so that the matching section sits at its top.
 */
package valneria.viewcontroller.einvoice;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.utils.ThemeLib;

public class EInvoiceDescViewController extends Activity {

	@BindView(R.id.text_title)
	TextView mTextTitle;
	@BindView(R.id.btn_back)
	Button mBtnBack;
	@BindView(R.id.header)
	RelativeLayout mHeader;
	@BindView(R.id.btn_index1)
	Button mBtnIndex1;
	@BindView(R.id.btn_index2)
	Button mBtnIndex2;
	@BindView(R.id.btn_index3)
	Button mBtnIndex3;
	@BindView(R.id.btn_index4)
	Button mBtnIndex4;
	@BindView(R.id.group1)
	LinearLayout mGroup1;
	@BindView(R.id.group2)
	LinearLayout mGroup2;
	@BindView(R.id.group3)
	LinearLayout mGroup3;
	@BindView(R.id.text_qa)
	TextView mTextQa;
	@BindView(R.id.group4)
	LinearLayout mGroup4;
	@BindView(R.id.group5)
	LinearLayout mGroup5;
	@BindView(R.id.group6)
	LinearLayout mGroup6;
	@BindView(R.id.group7)
	LinearLayout mGroup7;
	@BindView(R.id.container)
	LinearLayout mContainer;
	@BindView(R.id.root)
	LinearLayout mRoot;
	@BindView(R.id.scrollview)
	ScrollView mScrollview;
	@BindView(R.id.groupQA)
	LinearLayout mGroupQA;
	@BindView(R.id.text_qa1)
	TextView mTextQA1;
	@BindView(R.id.text_pay)
	TextView mTextPay1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView; the platform throws
		// otherwise.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.einvoice_desc_layout);

		// Binding needs the content view set just above, and it must finish before the text and
		// theme calls touch the bound fields.
		ButterKnife.bind(this);

		mTextPay1.setText(Html.fromHtml("目前行動載具可整合的付款工具有：<font color='#F00000'>信用卡、金融卡、iCash、悠遊卡、一卡通、台灣智慧卡</font>…等，可說是應有盡有！"));
		mTextQA1.setText(Html.fromHtml("由於消費紀錄是從財政部獲得，因此要先等商家將發票上傳至財政部，ValneRia 才可接收到消費資訊。財政部規定店家上傳紀錄的時間是 48  小時內，因此<font color='#F00000'>記錄最慢 48 小時後就會匯入 ValneRia</font>。所以如果按下同步卻還沒看到消費紀錄，不需要太擔心～"));
		this.applyTheme();

		AnalyticsHelper.trackScreen(this, "EInvoiceFAQ");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Scrolls only vertically; the x offset collected is unused. The view passed in must be a
	 * descendant of scrollView.
	 */
	private void scrollToView(final ScrollView scrollView, final View view) {
		Point childOffset = new Point();
		this.accumulateOffset(scrollView, view.getParent(), view, childOffset);
		scrollView.smoothScrollTo(0, childOffset.y);
	}

	// Sums the child's offsets up the parent chain until the given ancestor is reached
	private void accumulateOffset(ViewGroup ancestor, ViewParent parent, View child, Point accumulatedOffset) {
		// Each step adds the child's position inside its parent, so the walk needs child to lie
		// inside ancestor; otherwise it climbs to the root and the cast or getParent fails. For
		// example, a group at top 120 in a container at top 40 in the scroll view gives y = 160.
		ViewGroup parentGroup = (ViewGroup) parent;
		accumulatedOffset.x += child.getLeft();
		accumulatedOffset.y += child.getTop();

		if (!parentGroup.equals(ancestor)) {
			accumulateOffset(ancestor, parentGroup.getParent(), parentGroup, accumulatedOffset);
		}
	}

	@OnClick({
			R.id.btn_back,
			R.id.btn_index1,
			R.id.btn_index2,
			R.id.btn_index3,
			R.id.btn_index4
	})
	public void onViewClicked(View view) {
		AppConfig.clickFeedback(this);

		// The fourth index button targets the Q&A group, not mGroup4.
		switch (view.getId()) {
			case R.id.btn_back:
				this.finish();
				break;
			case R.id.btn_index1:
				this.scrollToView(mScrollview, mGroup1);
				break;
			case R.id.btn_index2:
				this.scrollToView(mScrollview, mGroup2);
				break;
			case R.id.btn_index3:
				this.scrollToView(mScrollview, mGroup3);
				break;
			case R.id.btn_index4:
				this.scrollToView(mScrollview, mGroupQA);
				break;
		}
	}

	private void applyTheme() {
		ThemeLib themeLib = new ThemeLib(this);
		mHeader.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.HeaderBG));
		mBtnBack.setTextColor(ContextCompat.getColorStateList(this, themeLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
	}
}
