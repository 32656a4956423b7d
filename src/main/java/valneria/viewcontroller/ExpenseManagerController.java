/*
 * Runs the screen for adding or editing a record in Normal, Cycle or Templet mode. onCreate reads
 * the intent extras to choose the record mode, the edit state and the start page, builds a
 * RecordPagerAdapter behind a tab strip and view pager, and sets the title and theme. The current
 * page, tracked by the page-change listener, decides which page the calculator writes into and
 * whether the QR scan button shows. For new records with GPS enabled it takes a fix, looks up its
 * address and hands both to the pages; onDestroy removes the location listener.
 */
package valneria.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.lib.valneria.AppConfig;
import com.lib.valneria.R;
import com.lib.valneria.widget2;

import valneria.config.Keys;
import valneria.model.CycleRecord;
import valneria.utils.AddressLookup;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.view.CWCalcuaotrView;
import valneria.view.NavigateView;
import valneria.viewcontroller.adapter.RecordPagerAdapter;
import valneria.viewcontroller.fragment.OutInFragment;

public class ExpenseManagerController extends FragmentActivity {
	@BindView(R.id.tabstrip)
	PagerSlidingTabStrip mTabstrip;
	@BindView(R.id.qrcode_scan)
	RelativeLayout mQrcodeScan;
	@BindView(R.id.btn_close_calc)
	Button mBtnCloseCalc;
	@BindView(R.id.bottom_tool)
	LinearLayout mBottomTool;
	@BindView(R.id.calculator_view)
	CWCalcuaotrView mCalculatorView;
	@BindView(R.id.body)
	RelativeLayout mBgMain;
	@BindView(R.id.listHeader)
	RelativeLayout mListHeader;
	@BindView(R.id.viewpager)
	ViewPager mViewPagers;
	@BindView(R.id.bar_title)
	TextView mBarTitle;
	@BindView(R.id.btnCancel)
	Button mBtnCancel;

	/**
	 * Static, so the last fix is shared by every instance of this screen and outlives any one of
	 * them.
	 */
	private static GeoPoint currentPoint;
	private static GeoPoint initialPoint;
	private RecordPagerAdapter pagerAdapter;
	/**
	 * Starts at 0; onCreate sets it to -1 only when a saved state lacks the "viewpagerid" key.
	 */
	private int viewPagerId = 0;
	/**
	 * Page indices shift with recordMode: Normal has a templet page at 0, so out, in and move are
	 * 1, 2 and 3, while Cycle and Templet modes use 0, 1 and 2. The calculator writes into this
	 * page.
	 */
	private int currentPage = 0;

	// 取得位置用
	private LocationManager locationManager;
	/**
	 * Set by chooseLocationProvider; it is null when neither the GPS nor the network provider is
	 * enabled.
	 */
	private String provider = "";
	/**
	 * Non-empty only in edit mode, where it holds the "modeid" extra; a non-empty value makes
	 * initLocation skip the location lookup.
	 */
	private String recordId = "";
	/**
	 * Set from the first usable fix and passed, together with the looked-up address, to the pages.
	 */
	private LatLng currentLatLng;
	private Location lastLocation;// 手機上一次接受到的位置
	private boolean locationTracking = false;
	/**
	 * Cleared when the intent carries extras; only a standalone screen asks the widget to refresh
	 * in onDestroy.
	 */
	private boolean isStandalone = true;
	private boolean isEditing = false;
	/**
	 * Holds the "modeType" extra: 1, 2 and 3 pick the out, in and move page for a new record, and
	 * in edit mode only 1 shows the scan button.
	 */
	private int modeType = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful child result reloads the templates; any other result leaves the pages
		// as they are.
		if (resultCode == RESULT_OK) {
			refreshAdapter();
		}
	}

	/**
	 * Defaults to Normal and falls back to it when the extra maps to no known mode.
	 */
	private Keys.ERecordMode recordMode = Keys.ERecordMode.Normal;

	@Override
	protected void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_view_contoller);
		// Every later step relies on the @BindView fields that this call fills.
		ButterKnife.bind(this);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if (savedBundle != null) {
			viewPagerId = savedBundle.getInt("viewpagerid", -1);
		}

		// A saved state without the key yields -1, which keeps the layout's id and records it. Any
		// other value, including the initial 0 on a fresh start, gives the pager the hash of a
		// fixed string as its id.
		if (viewPagerId != -1) {
			mViewPagers.setId("VP".hashCode());
		} else {
			viewPagerId = mViewPagers.getId();
		}

		// 如果有extra information傳遞進來，就代表他不是一個standalone activity
		// 此時的activity不需要主動執行startService
		if (getIntent() != null && getIntent().getExtras() != null) {
			isStandalone = false;
		}

		Intent intent = getIntent();
		isEditing = false;
		// Extras decide both the adapter's contents and the edit state; without them the else
		// branch builds a default adapter opened on page 1.
		if (intent != null && intent.getExtras() != null) {
			pagerAdapter = new RecordPagerAdapter(this, getSupportFragmentManager(), intent.getExtras());
			mViewPagers.setAdapter(pagerAdapter);
			mTabstrip.setViewPager(mViewPagers);

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String mode = bundle.getString("mode");
				String modeid = bundle.getString("modeid");
				modeType = bundle.getInt("modeType");
				boolean isQRCodeTrans = bundle.getBoolean("modeQRCodeScan");
				recordMode = Keys.ERecordMode.fromInt(bundle.getInt("Mode_Recording"));

				if (recordMode == null) {
					recordMode = Keys.ERecordMode.Normal;
				}

				// Edit mode needs both "mode" and "modeid" to be non-empty. In that mode the tab
				// strip and calculator bar are hidden, and only modeType 1 shows the scan button.
				if (!AppUtils.isEmpty(mode) && !AppUtils.isEmpty(modeid)) {

					isEditing = true;
					recordId = modeid;

					mTabstrip.setVisibility(View.GONE);
					// 編輯模式縮小表頭高度
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mListHeader
							.getLayoutParams();
					// Multiplying before dividing keeps more of the value: a height of 100 becomes
					// 400 / 7 = 57, whereas 100 / 7 * 4 would give 56.
					lp.height = lp.height * 4 / 7;
					mListHeader.setLayoutParams(lp);

					mBottomTool.setVisibility(View.GONE);
					if (modeType == 1)
						mQrcodeScan.setVisibility(View.VISIBLE);
					else
						mQrcodeScan.setVisibility(View.INVISIBLE);
				} else {

					// For a new record the start page is offset by one in Normal mode because of
					// its templet page: modeType 2 gives page 1 in Cycle or Templet mode and page
					// 2 in Normal. Any other modeType leaves the pager and scan button as laid
					// out.
					switch (modeType) {
					case 1: // qrcode
						switch (recordMode) {
						case Cycle:
						case Templet:
							currentPage = 0;
							break;
						case Normal:
							currentPage = 1;
							break;
						default:
							break;
						}

						mViewPagers.setCurrentItem(currentPage);
						mQrcodeScan.setVisibility(View.VISIBLE);
						break;
					case 2:
						switch (recordMode) {
						case Cycle:
						case Templet:
							currentPage = 1;
							break;
						case Normal:
							currentPage = 2;
							break;
						default:
							break;
						}
						mViewPagers.setCurrentItem(currentPage);
						mQrcodeScan.setVisibility(View.INVISIBLE);
						break;
					case 3:
						switch (recordMode) {
						case Cycle:
						case Templet:
							currentPage = 2;
							break;
						case Normal:
							currentPage = 3;
							break;
						default:
							break;
						}
						mViewPagers.setCurrentItem(currentPage);
						mQrcodeScan.setVisibility(View.INVISIBLE);
						break;
					}
				}

				// The title depends on both the mode and the edit state; in Normal mode the
				// page-change listener can replace it later.
				switch (recordMode) {
				case Cycle:
					if (isEditing)
						mBarTitle.setText(getString(R.string.cyclepay_edit_title));
					else
						mBarTitle.setText(getString(R.string.cyclepay_add_title));
					break;
				case Templet:
					if (isEditing)
						mBarTitle.setText(R.string.templet_edit_title);
					else
						mBarTitle.setText(R.string.templet_add_title);
					break;
				case Normal:
					if (isEditing) {
						mBarTitle.setText(getString(R.string.expense_edit_title));
					} else {
						mBarTitle.setText(getString(R.string.expense_add_title));
					}
					break;
				}

				if (isQRCodeTrans)
					pagerAdapter.setPendingBarcodeScan(isQRCodeTrans);
			}
		} else {
			pagerAdapter = new RecordPagerAdapter(this, getSupportFragmentManager());
			mViewPagers.setAdapter(pagerAdapter);
			mViewPagers.setCurrentItem(1);
			mTabstrip.setViewPager(mViewPagers);
		}

		// Delete is offered only when editing an ordinary record, not a cycle or template.
		if (isEditing && recordMode == Keys.ERecordMode.Normal)
			findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);

		// initLocation reads recordId, which is set above, to tell a new record from an edited
		// one.
		initLocation();

		this.setupCalculatorListener();

		mTabstrip.setOnPageChangeListener(pageChangeListener);

		if (!AppUtils.isEmpty(AppConfig.language)
				&& AppConfig.language.equalsIgnoreCase("en")) {
			// English labels use 11 dp and every other language 16 dp; the size is converted to
			// pixels for the tab strip.
			mTabstrip.setTextSize(AppUtils.dpToPx(this, 11));
		} else {
			mTabstrip.setTextSize(AppUtils.dpToPx(this, 16));
		}

		applyTheme();

		// On the first new Normal record the pref is flipped to 1 before the guide is shown, so it
		// appears at most once, and the calculator bar keeps its layout state. In every other case
		// autoCalculator decides whether the bar pops in after 500 ms or is removed.
		if (!isEditing && recordMode == Keys.ERecordMode.Normal) {
			int showed = AppUtils.getIntPref(this, "Pref_FirstExpenseUse1",
					0);
			if (showed == 0) {
				AppUtils.setIntPref(this, "Pref_FirstExpenseUse1", 1);
				if (NavigateView.consumeNavigationFlag(this,
						NavigateView.NavigateMode.EXPENSE)) {
					new NavigateView(
							this,
							(RelativeLayout) findViewById(R.id.body),
							NavigateView.NavigateMode.EXPENSE);
				}
			} else if (AppConfig.autoCalculator) {
				Animation anim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.anim_pop);
				anim.setStartOffset(500);
				mBottomTool.startAnimation(anim);
			} else {
				mBottomTool.setVisibility(View.GONE);
			}
		} else {

			if (AppConfig.autoCalculator) {
				Animation anim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.anim_pop);
				anim.setStartOffset(500);
				mBottomTool.startAnimation(anim);
			} else {
				mBottomTool.setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Updates are only requested when GPS is enabled and a manager was obtained, so removal is
		// guarded the same way.
		if (AppConfig.gpsEnabled && locationManager != null)
			locationManager.removeUpdates(locationListener);

		if (isStandalone) {
			// 更新widget
			startService(new Intent(this, widget2.UpdateService.class));
		}
	}

	/**
	 * Reloads every page through the adapter's refreshAll, whereas refreshAdapter reloads only the
	 * templates.
	 */
	public void pauseAdapter() {
		pagerAdapter.refreshAll();
	}

	public void refreshAdapter() {
		pagerAdapter.refreshTemplets();
	}

	/**
	 * The scan button is re-evaluated only when the bar was hidden. In edit mode only modeType 1
	 * shows it; otherwise it shows only on the out page, which is 0 for Cycle and Templet and 1
	 * for Normal. The value always reaches the calculator.
	 */
	public void showCalculator(String value) {
		if (!mBottomTool.isShown()) {
			Animation anim = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.anim_pop);
			anim.setStartOffset(100);
			mBottomTool.setVisibility(View.VISIBLE);
			mBottomTool.startAnimation(anim);
			if (isEditing) {
				if (modeType == 1)
					mQrcodeScan.setVisibility(View.VISIBLE);
				else
					mQrcodeScan.setVisibility(View.INVISIBLE);

			} else {

				switch (recordMode) {
				case Cycle:
				case Templet:
					if (currentPage == 0)
						mQrcodeScan.setVisibility(View.VISIBLE);
					else
						mQrcodeScan.setVisibility(View.INVISIBLE);
					break;
				case Normal:
					if (currentPage == 1)
						mQrcodeScan.setVisibility(View.VISIBLE);
					else
						mQrcodeScan.setVisibility(View.INVISIBLE);
					break;
				}

			}
		}

		mCalculatorView.setValue(value);
	}

	/**
	 * Does nothing while the bar is hidden, so repeated calls are harmless and the calculator is
	 * reset only on a real hide.
	 */
	public void hideCalculator() {
		if (mBottomTool.isShown()) {
			Animation anim = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.anim_hide);

			mBottomTool.startAnimation(anim);
			mBottomTool.setVisibility(View.GONE);
			mCalculatorView.reset();
		}
	}

	public void setupCalculatorListener() {
		// Each callback writes into the page at currentPage, but only while the calculator is
		// visible, so input that arrives after a hide is dropped.
		mCalculatorView.setOnCalcClickListener(new CWCalcuaotrView.CalcClickListener() {

			@Override
			public void onInput(String value) {
				if (mCalculatorView.isShown()) {
					pagerAdapter.updateFragmentAt(value, currentPage);
				}
			}

			@Override
			public void onDone(String value) {
				if (mCalculatorView.isShown()) {
					pagerAdapter.updateFragmentAt(value, currentPage);
				}
				hideCalculator();
			}

			@Override
			public void onUpdate(String value) {
				if (mCalculatorView.isShown()) {
					pagerAdapter.updateFragmentAt(value, currentPage);
				}
			}

		});
	}

	// 選取模版 or 輪迴紀錄指示
	public void selectRecord(CycleRecord record) {
		// Null records and edit mode are ignored. Types 1, 2 and 3 switch to pages 1, 2 and 3
		// before the adapter receives the record; any other type keeps the current page but is
		// still dispatched.
		if (record != null) {
			if (!isEditing) {
				if (record.type == 1) {
					// 花費
					mViewPagers.setCurrentItem(1);
				} else if (record.type == 2) {
					// 收入
					mViewPagers.setCurrentItem(2);
				} else if (record.type == 3) {
					// 轉帳
					mViewPagers.setCurrentItem(3);
				}

				pagerAdapter.dispatchEvent(record);
			}
		}
	}

	/**
	 * In Normal mode the templet page also closes the calculator and the soft keyboard and sets
	 * its own title. In Cycle and Templet modes the title is left alone. Every page change resets
	 * the calculator.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			currentPage = position;

			switch (recordMode) {
			case Normal:
				switch (currentPage) {
				case 0:// templet
					mBarTitle.setText(R.string.title_expense_templet);
					hideCalculator();

					InputMethodManager imm = (InputMethodManager) ExpenseManagerController.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mBgMain.getWindowToken(), 0);
					break;
				case 1:// out
					mBarTitle.setText(getString(R.string.expense_add_title));
					showQrcodeScan();
					break;
				case 2: // in
				case 3: // move
					mBarTitle.setText(getString(R.string.expense_add_title));
					hideQrcodeScan();
					break;
				}
				break;
			case Cycle:
			case Templet:
				switch (currentPage) {
				case 0:// out
					showQrcodeScan();
					break;
				case 1: // in
				case 2: // move
					hideQrcodeScan();
					break;
				}
				break;
			}

			mCalculatorView.reset();

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount() is never negative, so with backExit every back event, repeats
		// included, finishes at once.
		if (AppConfig.backExit && (keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() >= 0) {
			this.finish();
			overridePendingTransition(R.anim.pop_break, R.anim.alpha_down);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// On the first back press without backExit, an open calculator is closed. Only when
			// it is already closed does the screen finish.
			if (mBottomTool.isShown()) {
				hideCalculator();
			} else {
				this.finish();
				overridePendingTransition(R.anim.pop_break, R.anim.alpha_down);
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** Hands the address of currentLatLng to the pages, whatever the success flag says. */
	private final AddressLookup.AddressCallback addressCallback = new AddressLookup.AddressCallback() {
		@Override
		public void onAddress(boolean success, String address) {
			pagerAdapter.updateLocation(address, currentLatLng);
		}
	};

	public final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Tracking is switched on in initLocation when updates are requested.
			// Only the first fix sets currentLatLng; later fixes update currentPoint only.
			if (locationTracking) {
				currentPoint = toGeoPoint(location);// 取得經緯度
				// GeoPoint stores micro-degrees, so dividing by 1000000.0 restores degrees; for
				// example, 25033000 becomes 25.033.
				double lat = currentPoint.getLatitudeE6() / 1000000.0;
				double lon = currentPoint.getLongitudeE6() / 1000000.0;

				if (currentLatLng == null) {
					currentLatLng = new LatLng(lat, lon);
					AddressLookup.lookup(currentLatLng, addressCallback);
				}
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Only new records look up a location; a non-empty recordId or disabled GPS skips all of it. A
	 * last known fix gives an address at once and is followed by updates. Without one, updates are
	 * still requested if a provider exists; otherwise an error message is shown.
	 */
	private void initLocation() {
		if (AppConfig.gpsEnabled) {
			if (AppUtils.isEmpty(recordId)) {
				// 手機LocationManager
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					chooseLocationProvider();
					if (lastLocation != null) {
						initialPoint = toGeoPoint(lastLocation);
						currentPoint = initialPoint;
						locationTracking = true;
						double lat = currentPoint.getLatitudeE6() / 1000000.0;
						double lon = currentPoint.getLongitudeE6() / 1000000.0;
						currentLatLng = new LatLng(lat, lon);
						AddressLookup.lookup(currentLatLng, addressCallback);
						// The chosen provider reports at most every 2000 ms and only after at
						// least 10 m of movement.
						if (locationManager != null)
							locationManager.requestLocationUpdates(provider,
									2000, 10, locationListener);
					} else if (locationManager != null && provider != null) {
						locationTracking = true;
						locationManager.requestLocationUpdates(provider, 2000,
								10, locationListener);
					} else {
						AppConfig.showMessage(this, getResources()
								.getString(R.string.alert_gpserror), false);
					}
				} else {
					AppUtils.showToast(ExpenseManagerController.this,
							getString(R.string.alert_gpserror));
				}
			}
		}
	}

	/**
	 * Requires locationManager to be set. When GPS and network are both disabled, provider becomes
	 * null and lastLocation is left unchanged. Otherwise the best enabled provider for a fine,
	 * low-power fix is chosen, and the last known fix is taken from GPS first, then from the
	 * network.
	 */
	public void chooseLocationProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!isGPSEnabled && !isNetworkEnabled) {
			provider = null;
		} else {
			provider = locationManager.getBestProvider(criteria, true);
			lastLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation == null) {
				lastLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
	}

	/**
	 * Degrees are multiplied by 1E6 and truncated toward zero, so 25.0330004 becomes 25033000. A
	 * null location or any exception yields null.
	 */
	private GeoPoint toGeoPoint(Location location) {
		try {
			if (location != null) {
				double geoLatitude = location.getLatitude() * 1E6;
				double geoLongitude = location.getLongitude() * 1E6;
				return new GeoPoint((int) geoLatitude, (int) geoLongitude);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@OnClick({ R.id.btnCancel, R.id.btn_close_calc_group, R.id.btn_close_calc,
			R.id.btn_delete, R.id.qrcode_scan })
	public void onViewClicked(View view) {
		// Click feedback runs for every bound view before the id is examined.
		AppConfig.clickFeedback(ExpenseManagerController.this);
		switch (view.getId()) {
		case R.id.btnCancel:
			finish();
			overridePendingTransition(R.anim.pop_break, R.anim.alpha_down);
			break;
		case R.id.btn_close_calc_group:
		case R.id.btn_close_calc:
			hideCalculator();
			break;
		case R.id.btn_delete:

			// The record is deleted only after a positive answer, and only if the adapter's page 0
			// is an OutInFragment.
			DialogUtilis.showConfirm(ExpenseManagerController.this,
					getString(R.string.alert_title),
					getString(R.string.title_delete_sure),
					new DialogUtilis.ConfirmCallback() {
						@Override
						public void onConfirm(boolean isPostive) {
							if (isPostive) {
								Fragment fragment = pagerAdapter.getItem(0);
								if (fragment != null
										&& fragment instanceof OutInFragment) {
									((OutInFragment) fragment).deleteRecord();
								}
							}
						}
					});
			break;
		case R.id.qrcode_scan:
			// Starts the barcode scan on the record page and closes the calculator.
			pagerAdapter.startBarcodeScan();
			hideCalculator();
			break;
		}
	}

	private void showQrcodeScan() {
		// The isShown guards here and in hideQrcodeScan make each animation run only on a real
		// change of visibility, not on every page change.
		if (!mQrcodeScan.isShown()) {
			Animation anim = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.anim_pop);
			mQrcodeScan.startAnimation(anim);
			mQrcodeScan.setVisibility(View.VISIBLE);
		}
	}

	private void hideQrcodeScan() {
		if (mQrcodeScan.isShown()) {
			Animation anim = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.anim_hide);
			mQrcodeScan.startAnimation(anim);
			mQrcodeScan.setVisibility(View.INVISIBLE);
		}
	}

	public void setBarTitle(String text) {
		mBarTitle.setText(text);
	}

	/**
	 * The background and the cancel button colours come from the current theme. The tab indicator
	 * uses style 2 for theme index 2 and style 1 for any other index.
	 */
	private void applyTheme() {
		ThemeLib themeLib = new ThemeLib(this);
		mBgMain.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BG));
		mListHeader.setBackgroundColor(Color.WHITE);
		mTabstrip.setTextColor(Color.BLACK);
		mBtnCancel.setTextColor(android.support.v4.content.ContextCompat
				.getColorStateList(this, themeLib.getResId(ThemeLib.EBgMode.BtnBackColor)));

		// 分頁cursor底色
		if (String.valueOf(themeLib.getThemeIndex()).equalsIgnoreCase("2"))
			mTabstrip.setIndicatorColor(android.support.v4.content.ContextCompat.getColor(this,
					R.color.normal_style_2));
		else
			mTabstrip.setIndicatorColor(android.support.v4.content.ContextCompat.getColor(this,
					R.color.normal_style_1));
	}

}
