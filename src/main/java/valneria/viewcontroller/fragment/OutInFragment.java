/*
 * Shows a form for entering or editing an income or expense entry as a plain record, a recurring
 * cycle entry or a template, depending on the record mode in its arguments. newInstance packs kind
 * mode, record mode, an optional entry id and an optional date into arguments. onCreateView reads
 * them, fills the kind, sub-kind, account and item spinners from DBMethod, and loads the existing
 * entry when an id was given before shaping the layout for the mode. Clicks go through
 * onViewClicked to the calculator, date picker, voice input, map, QR scan and save paths. Saving
 * runs validateAndSave and then either saveRecord, which adjusts account balances and writes
 * through DatabaseHelper or CycleStore, or saveTemplate.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.google.android.gms.maps.model.LatLng;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.CycleStore;
import valneria.helper.DataLoader;
import valneria.helper.RecordHelper;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DBMethod.EKindMode;
import valneria.helper.database.DatabaseHelper;
import valneria.helper.einvoice.InvoiceQrCode;
import valneria.model.Account2;
import valneria.model.CategoryRecord;
import valneria.model.CycleRecord;
import valneria.model.Item;
import valneria.model.Kind;
import valneria.model.Record;
import valneria.model.SubKind;
import valneria.utils.AddressLookup;
import valneria.utils.AppUtils;
import valneria.utils.BitmapUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.MoneyUtils;
import valneria.utils.ThemeLib;
import valneria.view.CWSpinner;
import valneria.viewcontroller.CashMap;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.adapter.ChoiceAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BaseFragment calls back into the overrides below for voice text, images, dates, barcodes, picked
 * locations and calculator results.
 */
public class OutInFragment extends BaseFragment {

	/**
	 * This flag is static, so a value set on one instance applies to whichever instance next
	 * reaches onActivityCreated(). It is cleared there after one check.
	 */
	private static boolean pendingBarcodeScan = false;

	/**
	 * Factory for a new entry with a preset date. An id of 0 means no existing entry is opened.
	 */
	public static BaseFragment newInstance(EKindMode mode, String exdate, Keys.ERecordMode recMode) {
		return newInstance(mode, 0, exdate, recMode);
	}

	/**
	 * Factory for opening an existing entry by id with no preset date.
	 */
	public static BaseFragment newInstance(EKindMode mode, int pk_accountTable, Keys.ERecordMode recMode) {
		return newInstance(mode, pk_accountTable, null, recMode);
	}

	/**
	 * OpenMode is 1 for expense and 2 for income, and other kind modes store nothing. Example:
	 * newInstance(expense, 42, null, Normal) stores OpenMode=1, mode="1", modeid=42 and the Normal
	 * value, and puts no exdate key.
	 */
	public static BaseFragment newInstance(EKindMode mode, int pk_accountTable, String exdate, Keys.ERecordMode recMode) {
		OutInFragment outinf = new OutInFragment();
		Bundle bundle = new Bundle();

		switch (mode) {
			case expense:
				bundle.putInt("OpenMode" , 1);
				break;
			case income:
				bundle.putInt("OpenMode" , 2);
				break;
			default:
				break;
		}

		// The "mode" key is written only for a positive id. Its presence is what later makes
		// openMode non-null and routes the fragment into editing.
		if (pk_accountTable > 0) {
			bundle.putString("mode" , "1");
			bundle.putInt("modeid" , pk_accountTable);
		}
		if(!AppUtils.isEmpty(exdate)) {
			bundle.putString("exdate" , exdate);
		}
		// The record mode is stored as its int value. onCreateView maps it back with fromInt.
		bundle.putInt("Mode_Recording" , recMode.getValue());

		outinf.setArguments(bundle);
		return outinf;
	}

	@BindView (R.id.iPhoto) ImageView mImgPhoto;
	@BindView (R.id.iPhotoTitle) TextView mTextPhoto;
	@BindView (R.id.iMoney) EditText mEdMoney;
	@BindView (R.id.iDate) EditText mEdDate;
	@BindView (R.id.title_kind) TextView mTitleKind;
	@BindView (R.id.iKind) CWSpinner mSpKind;
	@BindView (R.id.title_skind) TextView mTitleKinds;
	@BindView (R.id.iKind_small) CWSpinner mSpKinds;
	@BindView (R.id.title_account) TextView mTitleAccount;
	@BindView (R.id.iAccount) CWSpinner mSpAcc;
	@BindView (R.id.title_item) TextView mTitleItem;
	@BindView (R.id.iItem) CWSpinner mSpItem;
	@BindView (R.id.title_invoice) TextView mTitleInvoice;
	@BindView (R.id.iInvoice) EditText mEdInvoice;
	@BindView (R.id.title_remark) TextView mTitleRemark;
	@BindView (R.id.iRemark) EditText mEdRemark;
	@BindView (R.id.title_voice) TextView mTitleVoice;
	@BindView (R.id.btnVoice) ImageView mBtnVoice;
	@BindView (R.id.iLocation) EditText mEditLocation;
	@BindView (R.id.btnLocation) ImageView mBtnLocation;
	@BindView (R.id.outHeader) LinearLayout mOutHeader;
	@BindView (R.id.scrollview) ScrollView mScrollview;
	@BindView (R.id.btnSaveNew_in) Button mBtnSaveNew;
	@BindView (R.id.btnSave_in) Button mBtnSave;
	@BindView (R.id.bottom_line) LinearLayout mBottomLine;
	@BindView (R.id.bottom) RelativeLayout mBottom;
	@BindView (R.id.bg_inview) RelativeLayout mBg;
	@BindView (R.id.btnInvoice) Button mBtnInvoice;
	@BindView (R.id.photoGroup) RelativeLayout mPhotoGroup;
	@BindView (R.id.title_money) TextView mTitleMoney;
	@BindView (R.id.title_sdate) TextView mTitleStartDate;
	@BindView (R.id.topTitleGroup) LinearLayout mTopTitleGroup;
	@BindView (R.id.title_edate) TextView mTitleEdate;
	@BindView (R.id.iEndDate) EditText mEdEndDate;
	@BindView (R.id.edateGroup) LinearLayout mEndDateGroup;
	@BindView (R.id.title_freq) TextView mTitleFreq;
	@BindView (R.id.iFrequency) CWSpinner mSpFrequency;
	@BindView (R.id.freqGroup) LinearLayout mFreqGroup;
	@BindView (R.id.invoiceGroup) LinearLayout mInvoiceGroup;
	@BindView (R.id.title_location) TextView mTitleLocation;
	@BindView (R.id.locationGroup) LinearLayout mLocationGroup;
	@BindView (R.id.btnQRCodeScan) ImageView mBtnQRCodeScan;

	/**
	 * Set in onCreateView and released in onDestroyView.
	 */
	Unbinder unbinder;

	/**
	 * A spinner's selected position is used as an index into the matching list. Every reload
	 * replaces the list and its adapter together so the two stay aligned.
	 */
	private List<Account2> accounts = new ArrayList<Account2>();
	private List<Item> items = new ArrayList<Item>();
	private List<SubKind> subKinds = new ArrayList<SubKind>();
	private List<Kind> kinds = new ArrayList<Kind>();
	private List<CategoryRecord> frequencies = new ArrayList<>();

	private ChoiceAdapter accountAdapter;
	private ChoiceAdapter kindsAdapter;
	private ChoiceAdapter kindAdapter;
	private ChoiceAdapter itemAdapter;
	private ChoiceAdapter frequencyAdapter;

	/**
	 * Overwritten in onCreateView from OpenMode. The value decides which kinds are loaded and how
	 * balances move on save.
	 */
	private EKindMode kindMode = EKindMode.income;
	private Keys.ERecordMode recordMode = Keys.ERecordMode.Normal;

	/**
	 * Non-null only when the arguments carried "mode". Throughout the class, non-null means an
	 * existing entry is being edited.
	 */
	private String openMode;
	/**
	 * Built with String.valueOf(getInt(...)), so it is "0" rather than null when no id was passed.
	 */
	private String modeId;
	/**
	 * The stored GPS text of a loaded entry. While it is non-empty, onLocationPicked ignores map
	 * picks.
	 */
	private String gpsText = "";
	private String locationText = "";
	/**
	 * Set only by loadNormalRecord, so for a new entry the "_ID" result extra is null.
	 */
	private String recordId;
	/**
	 * Carried unchanged from a loaded cycle into the cycle that is saved.
	 */
	private String cycleReference;

	/**
	 * This is the hosting activity's own intent. Extras are added to it and it is handed back
	 * through setResult.
	 */
	Intent resultIntent;
	/**
	 * Keeps the kind listener from auto-opening the sub-kind picker on the first selection after
	 * the spinners are (re)loaded.
	 */
	private boolean firstLoad = true;
	private DatabaseHelper dbHelper;
	/**
	 * baseMoney and accountIndex hold the amount and account id of the entry as loaded. saveRecord
	 * uses them to reverse that entry's effect on the original account before applying the new
	 * values.
	 */
	private String baseMoney = "0";
	private int accountIndex = 0;

	/**
	 * The invoice number from the latest scan. An invoice detail reply is applied only if it
	 * matches this, and saveRecord clears it.
	 */
	private String invoiceText;
	/**
	 * The invoice column holds "part1,part2". Only part1 is shown in the invoice field, and part2
	 * comes from the scanned code.
	 */
	private String invoiceNumberPart1 = "";
	private String invoiceNumberPart2 = "";
	private String einvoiceJson = "";

	private LatLng gpsLocation;

	/**
	 * Spinner positions captured after loading and after Save-New. refreshData restores them.
	 */
	private int savedAccountPos = 0;
	private int savedKindPos = 0;
	private int savedKindsPos = 0;
	private int savedItemPos = 0;

	/**
	 * Position -1 is treated as the request to add a new kind. After a successful add, the list
	 * and adapter are replaced and the last entry is selected. A cancelled or failed add puts the
	 * previous selection back.
	 */
	private AdapterView.OnItemSelectedListener kindSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
			if (position == -1) {
				AppConfig.clickFeedback(getActivity());
				DataLoader dataloader = new DataLoader();
				dataloader.addKind(getActivity(), new DataLoader.LoadCallback() {
					@Override
					public void onAdded(List<? extends CategoryRecord> data) {
						kinds = (List<Kind>) data;
						kindAdapter = new ChoiceAdapter(getActivity(), kinds);
						mSpKind.setAdapter(kindAdapter);
						mSpKind.setSelection(kinds.size() - 1);
					}

					@Override
					public void onCancelled() {
						mSpKind.restoreSelection();
					}

					@Override
					public void onFailed() {
						mSpKind.restoreSelection();
					}
				}, kindMode);
			} else {
				// A real selection reloads the sub-kinds for that kind.
				int pos = mSpKind.getSelectedItemPosition();
				reloadKinds(pos);
				// The picker opens only for a valid kind position whose sub-kind list has at least
				// 3 entries, and never on the first selection after loading. Example: position 2
				// with 4 sub-kind entries after the user picked it opens the sub-kind picker.
				if (AppConfig.autoOpenSubKind && pos + 1 >= 1 && kindsAdapter.getCount() >= 3 && !firstLoad) {
					mSpKinds.performClick();
				}
				firstLoad = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * Position -1 adds a sub-kind under the kind selected now, and does nothing if no kind is
	 * selected. A real sub-kind selection opens the calculator when the amount is empty or exactly
	 * "0". "0.0" does not match.
	 */
	private AdapterView.OnItemSelectedListener kindsSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
			if (position == -1) {
				if (mSpKind.getSelectedItemPosition() >= 0) {
					AppConfig.clickFeedback(getActivity());
					int pos = mSpKind.getSelectedItemPosition();
					Kind kind = kinds.get(pos);

					DataLoader dataloader = new DataLoader();
					dataloader.addSubKind(getActivity(), new DataLoader.LoadCallback() {
						@Override
						public void onAdded(List<? extends CategoryRecord> data) {
							subKinds = (List<SubKind>) data;
							kindsAdapter = new ChoiceAdapter(getActivity(), subKinds);
							mSpKinds.setAdapter(kindsAdapter);
							mSpKinds.setSelection(subKinds.size() - 1);
						}

						@Override
						public void onCancelled() {
							mSpKinds.restoreSelection();
						}

						@Override
						public void onFailed() {
							mSpKinds.restoreSelection();
						}
					}, kindMode, kind);
				}
			} else {
				String money = mEdMoney.getText().toString();
				if (AppUtils.isEmpty(money) || money.equalsIgnoreCase("0")) {
					showCalculator(mEdMoney);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * This listener reacts only to -1, the add-account request. Ordinary account changes are read
	 * at save time.
	 */
	private AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
			if (position == -1) {
				AppConfig.clickFeedback(getActivity());
				DataLoader dataloader = new DataLoader();
				dataloader.addAccount(getActivity(), new DataLoader.LoadCallback() {
					@Override
					public void onAdded(List<? extends CategoryRecord> data) {
						accounts = (List<Account2>) data;
						accountAdapter = new ChoiceAdapter(getActivity(), accounts);
						mSpAcc.setAdapter(accountAdapter);
						mSpAcc.setSelection(accounts.size() - 1);
					}

					@Override
					public void onCancelled() {
						mSpAcc.restoreSelection();
					}

					@Override
					public void onFailed() {
						mSpAcc.restoreSelection();
					}
				});
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * Same add-only handling as the account spinner, for items.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
			if (position == -1) {
				AppConfig.clickFeedback(getActivity());
				DataLoader dataloader = new DataLoader();
				dataloader.addItem(getActivity(), new DataLoader.LoadCallback() {
					@Override
					public void onAdded(List<? extends CategoryRecord> data) {
						items = (List<Item>) data;
						itemAdapter = new ChoiceAdapter(getActivity(), items);
						mSpItem.setAdapter(itemAdapter);
						mSpItem.setSelection(items.size() - 1);
					}

					@Override
					public void onCancelled() {
						mSpItem.restoreSelection();
					}

					@Override
					public void onFailed() {
						mSpItem.restoreSelection();
					}
				});
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * No reaction is needed here. saveRecord reads the selected frequency position directly.
	 */
	private AdapterView.OnItemSelectedListener frequencySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * Writes the static flag, so it affects whichever instance next runs onActivityCreated.
	 */
	public void setPendingBarcodeScan(boolean b) {
		pendingBarcodeScan = b;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The view must be bound before any m* field is touched. Arguments and record mode are read
	 * first, then the dates, then cycle setup, then the spinners, and only then the loaded entry,
	 * so its ids can be matched against the spinner lists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.data_fragment, null);
		unbinder = ButterKnife.bind(this, view);

		// init
		AppConfig.initActivity(getActivity(), AppConfig.fullScreen);

		// Load params
		Bundle bundle = getArguments();
		// OpenMode 1 means expense. Any other value, including 0 when the key is absent, gives
		// income.
		int modeIndex = bundle.getInt("OpenMode");
		recordMode = Keys.ERecordMode.fromInt(bundle.getInt("Mode_Recording" , 0));
		// A value that fromInt does not map falls back to Normal.
		if(recordMode == null) recordMode = Keys.ERecordMode.Normal;

		kindMode = (modeIndex == 1) ? EKindMode.expense : EKindMode.income;

		// Open DB
		dbHelper = new DatabaseHelper(getActivity());

		// Set result
		resultIntent = getActivity().getIntent();


		if (bundle != null) {
			openMode = bundle.getString("mode");
			// getInt returns 0 for a missing key, so modeId is "0" for a new entry.
			modeId = String.valueOf(bundle.getInt("modeid"));

			String date = (bundle.getString("exdate") == null) ? "" : bundle.getString("exdate");
			mEdDate.setText(date);

			// newInstance never writes "exmoney", so entries opened through it start with "0".
			String money = (bundle.getString("exmoney") == null) ? "0" : bundle.getString("exmoney");
			mEdMoney.setText(money);

			// Copying the arguments onto the activity intent sends them back with the result.
			// deleteRecord later adds to these same extras.
			resultIntent.putExtras(bundle);

			String exdate = bundle.getString("exdate");

			// With no preset date the field shows today as year/month/day. Calendar months are
			// zero-based, hence the +1, and twoDigits pads month and day to two digits.
			if(AppUtils.isEmpty(exdate)) {
				Calendar c = Calendar.getInstance();
				date = c.get(Calendar.YEAR) + "/" + AppConfig.twoDigits(c.get(Calendar.MONTH) + 1) + "/" + AppConfig.twoDigits(c.get(Calendar.DAY_OF_MONTH));
				mEdDate.setText(date);
			} else {
				date = exdate;
				mEdDate.setText(date);
			}

			// setupCycle installs the frequency adapter and the end-date default. It has to run
			// before loadCycle selects a stored frequency.
			if(recordMode == Keys.ERecordMode.Cycle) {
				setupCycle(bundle);
			}

			// modeId is never null here, so this flag follows openMode being "1".
			if (openMode != null && openMode.equalsIgnoreCase("1")) {
				if (modeId != null) {
					isTemplateEdit = true;
				}
			}
		}

		mSpKind.setDialogText(getString(R.string.out_in_dlg_title1), getString(R.string.out_in_dlg_add1));
		mSpKinds.setDialogText(getString(R.string.out_in_dlg_title2), getString(R.string.out_in_dlg_add2));
		mSpAcc.setDialogText(getString(R.string.out_in_dlg_title3), getString(R.string.out_in_dlg_add3));
		mSpItem.setDialogText(getString(R.string.out_in_dlg_title4), getString(R.string.out_in_dlg_add4));

		// accounts
		DBMethod dbobject = new DBMethod();
		// clear() empties the list object the field held, and the reference is then replaced by
		// the list that DBMethod returns.
		accounts.clear();
		accounts = dbobject.getAccounts(getActivity());

		accountAdapter = new ChoiceAdapter(getActivity(), accounts);
		mSpAcc.setAdapter(accountAdapter);
		mSpAcc.setOnItemSelectedListener(accountSelectedListener);
		mSpAcc.setOnDoneListener(this);

		// kinds
		firstLoad = true;
		kinds.clear();
		kinds = dbobject.getKinds(getActivity(), kindMode);

		kindAdapter = new ChoiceAdapter(getActivity(), kinds);
		mSpKind.setAdapter(kindAdapter);
		mSpKind.setOnItemSelectedListener(kindSelectedListener);
		// The listener is attached before the initial selection, so the selection callback can
		// load the sub-kinds of the first kind. firstLoad was set just above so the sub-kind
		// picker does not open on this programmatic selection.
		mSpKind.setSelection(0);
		mSpKind.setOnDoneListener(this);

		// items
		items.clear();
		items = dbobject.getItems(getActivity());
		itemAdapter = new ChoiceAdapter(getActivity(), items);
		mSpItem.setAdapter(itemAdapter);
		mSpItem.setOnItemSelectedListener(itemSelectedListener);
		mSpItem.setOnDoneListener(this);

		// Remark and invoice fields scroll the form to the bottom when their focus changes. Remark
		// also gets its own touch handling so its text can scroll inside the ScrollView.
		mEdRemark.setOnFocusChangeListener(focusListener);
		mEdInvoice.setOnFocusChangeListener(focusListener);
		mEdRemark.setOnTouchListener(touchListener);
		mEdRemark.setVerticalScrollBarEnabled(true);

		// An existing entry is loaded only in editing mode, by the loader that matches the record
		// mode.
		if (openMode != null) {
			switch (recordMode) {
				case Normal:
					loadNormalRecord();
					break;
				case Cycle:
					loadCycle();
					break;
				case Templet:
					loadTemplate();
					break;
			}
		}

		// These positions are captured after any entry was loaded, so refreshData returns the
		// spinners to the loaded selection.
		savedAccountPos = mSpAcc.getSelectedItemPosition();
		savedKindPos = mSpKind.getSelectedItemPosition();
		savedKindsPos = mSpKinds.getSelectedItemPosition();
		savedItemPos = mSpItem.getSelectedItemPosition();

		if(!AppUtils.isEmpty(locationText))
			mEditLocation.setText(locationText);

		// The layout step reads isTemplateEdit and recordMode, so it has to follow the argument
		// and load steps above.
		applyModeLayout();
		applyTheme();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The static flag is cleared after this single check whether or not a scan started.
		if (pendingBarcodeScan) {
			startBarcodeScan();
			onEditDone();
		}
		pendingBarcodeScan = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// unbind throws if it is called twice, so it runs exactly once per created view. dbHelper
		// is closed together with the view it was opened for.
		unbinder.unbind();
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * The date fields and the remark and invoice fields call onEditDone first, before opening a
	 * picker or scrolling. The scrollBy offset of 10000 is larger than the form, and ScrollView
	 * clamps it, so the view ends at the bottom. The map is started with request code 10005 and
	 * the last known coordinates, if any. Both save buttons go through validation with their own
	 * view, while the invoice button goes straight to saveTemplate.
	 */
	@OnClick({R.id.iPhoto, R.id.iMoney, R.id.iDate, R.id.iEndDate, R.id.iRemark, R.id.btnVoice, R.id.iInvoice,
			R.id.btnQRCodeScan, R.id.btnLocation, R.id.btnSaveNew_in, R.id.btnSave_in, R.id.btnInvoice})
	public void onViewClicked(View view) {
		AppConfig.clickFeedback(getActivity());

		switch (view.getId()) {
			case R.id.iPhoto:
				showImageSourceDialog();
				break;
			case R.id.iMoney:
				showCalculator((EditText) view);
				break;
			case R.id.iDate:
			case R.id.iEndDate:
				onEditDone();
				showDatePicker((EditText) view);
				break;
			case R.id.btnVoice:
				startVoiceInput();
				break;
			case R.id.iRemark:
				onEditDone();
				mScrollview.scrollBy(0, 10000);
				break;
			case R.id.iInvoice:
				onEditDone();
				mScrollview.scrollBy(0, 10000);
				break;
			case R.id.btnLocation:
				Intent intent = new Intent();
				intent.setClass(getActivity(), CashMap.class);
				if (gpsLocation != null) {
					intent.putExtra("Bundle_GPS_Lat", gpsLocation.latitude);
					intent.putExtra("Bundle_GPS_Lon", gpsLocation.longitude);
				}
				startActivityForResult(intent, 10005);
				break;
			case R.id.btnQRCodeScan:
				AnalyticsHelper.trackScreen(getActivity() , "/OutView_QRCode");
				startBarcodeScan();
				break;
			case R.id.btnSave_in:
			case R.id.btnSaveNew_in:
				validateAndSave(view);
				break;
			case R.id.btnInvoice:
				saveTemplate(view);
				break;
		}
	}

	/**
	 * Opens the image menu on a long press of the photo and returns false, so the long click is
	 * not reported as consumed.
	 */
	@OnLongClick(R.id.iPhoto)
	public boolean showPhotoDetailMenu() {
		AppConfig.clickFeedback(getActivity());
		showImageMenu(mImgPhoto);
		return false;
	}

	/**
	 * The first switch sets analytics and buttons by kind, and only expense in Normal mode shows
	 * the QR scan button. The second switch then applies record-mode rules, which overwrite the
	 * first pass. In Normal mode the bottom line background depends on isTemplateEdit. Cycle hides
	 * the photo, invoice and location groups and shows end date and frequency. Templet hides the
	 * date fields and hides Save-New only when an existing template is edited.
	 */
	public void applyModeLayout() {
		switch (kindMode) {
			case expense:
				AnalyticsHelper.trackScreen(getActivity() , "/OutView");
				if (recordMode == Keys.ERecordMode.Normal) {
					mBtnInvoice.setVisibility(View.VISIBLE);
					mBtnQRCodeScan.setVisibility(View.VISIBLE);
					mBottomLine.setBackgroundResource(R.drawable.img_btn_bg3);
				}
				break;
			case income:
				AnalyticsHelper.trackScreen(getActivity() , "/InView");
				if (recordMode == Keys.ERecordMode.Normal) {
					mBtnInvoice.setVisibility(View.VISIBLE);
					mBtnQRCodeScan.setVisibility(View.INVISIBLE);
					mBottomLine.setBackgroundResource(R.drawable.img_btn_bg3);
				}
				break;
		}

		switch (recordMode) {
			case Normal:
				mBtnInvoice.setVisibility(View.VISIBLE);
				if (isTemplateEdit) {
					mBottomLine.setBackgroundResource(R.drawable.img_btn_bg2);
				} else {
					mBottomLine.setBackgroundResource(R.drawable.img_btn_bg3);
				}
				break;
			case Cycle:
				mPhotoGroup.setVisibility(View.GONE);
				mInvoiceGroup.setVisibility(View.GONE);
				mLocationGroup.setVisibility(View.GONE);
				mBottomLine.setBackgroundColor(Color.TRANSPARENT);
				mBtnInvoice.setVisibility(View.GONE);
				mBtnSaveNew.setVisibility(View.GONE);
				mBtnQRCodeScan.setVisibility(View.GONE);

				mTopTitleGroup.setVisibility(View.VISIBLE);
				mEndDateGroup.setVisibility(View.VISIBLE);
				mFreqGroup.setVisibility(View.VISIBLE);
				break;
			case Templet:
				mTitleMoney.setText(R.string.title_money);
				mTitleStartDate.setVisibility(View.GONE);
				mEdDate.setVisibility(View.GONE);

				mPhotoGroup.setVisibility(View.GONE);
				mInvoiceGroup.setVisibility(View.GONE);
				mLocationGroup.setVisibility(View.GONE);

				mBtnInvoice.setVisibility(View.GONE);
				mTopTitleGroup.setVisibility(View.VISIBLE);
				mEndDateGroup.setVisibility(View.GONE);
				mFreqGroup.setVisibility(View.GONE);
				mBtnQRCodeScan.setVisibility(View.GONE);
				if (isTemplateEdit) {
					mBottomLine.setBackgroundColor(Color.TRANSPARENT);
					mBtnSaveNew.setVisibility(View.GONE);
				} else {
					mBottomLine.setBackgroundResource(R.drawable.img_btn_bg2);
					mBtnSaveNew.setVisibility(View.VISIBLE);
				}

				break;
		}
	}

	//region Voice & Camera

	@Override
	protected void onVoiceText(String text) {
		// Recognised speech is appended to the remark rather than replacing it. The null check
		// covers results that arrive after the views were unbound.
		if (mEdRemark != null) {
			mEdRemark.setText(mEdRemark.getText() + text);
		}
	}

	@Override
	protected void onImageLoaded(Bitmap bmp) {
		// Nothing changes unless the bitmap and both photo views exist. The placeholder caption is
		// hidden and the image is shown with corners rounded by a radius of 20.
		if (bmp != null && mTextPhoto != null && mImgPhoto != null) {
			mTextPhoto.setVisibility(View.GONE);
			mImgPhoto.setImageBitmap(BitmapUtils.roundCorners(bmp, 20.0f));
		}
	}

	//endregion

	//region DatePicker

	@Override
	protected void onDateInserted(EditText textView, StringBuilder strDate) {
		textView.setText(strDate);
	}

	//endregion

	//region Barcode

	@Override
	protected void onBarcodeScanned(String content) {
		// Only expense forms parse scanned invoices. Scans in income mode are ignored.
		if (kindMode == EKindMode.expense) {
			Log.e("valneria invoice", content);
			loadInvoice(content);
		}
	}

	//endregion

	//region Location

	/**
	 * Fills in the picked address and coordinates, only when the record has no stored GPS text.
	 */
	@Override
	public void onLocationPicked(String address, LatLng latLng) {
		// When no address is given, the field shows "lat,lon" instead. Example: 1.5 and 2.25 give
		// "1.5,2.25", and locationText is left unchanged.
		if (AppUtils.isEmpty(gpsText)) {
			if (!AppUtils.isEmpty(address)) {
				locationText = address;
				if (mEditLocation != null) {
					mEditLocation.setText(address);
				}
			} else if (mEditLocation != null) {
				mEditLocation.setText(Double.toString(latLng.latitude) + "," + Double.toString(latLng.longitude));
			}
			gpsLocation = latLng;
		}
	}

	//endregion

	//region Calculator

	@Override
	public void onNumberReceived(String result) {
		// An empty calculator result is shown as "0", so the amount field never ends up blank from
		// this path.
		if (AppUtils.isEmpty(result)) {
			if (mEdMoney != null) {
				mEdMoney.setText("0");
			}
		} else if (mEdMoney != null) {
			mEdMoney.setText(result);
		}
	}

	//endregion

	//region Theme

	private void applyTheme() {
		// Button, title and spinner dialog colours come from ThemeLib resource ids. The money
		// field background depends on the kind mode.
		ThemeLib themeLib = new ThemeLib(getActivity());
		mBottom.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BottomBtnBG));
		mBtnSaveNew.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
		mBtnSave.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
		mBtnInvoice.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));

		mSpKind.setColorMode(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));
		mSpKinds.setColorMode(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));
		mSpAcc.setColorMode(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));
		mSpItem.setColorMode(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));

		mTitleAccount.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleInvoice.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleItem.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleRemark.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleKinds.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleVoice.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleKind.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleEdate.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleFreq.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleMoney.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleStartDate.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
		mTitleLocation.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));

		switch (kindMode) {
			case expense:
				mEdMoney.setBackgroundResource(R.drawable.keypad_blue_money_out);
				break;
			case income:
				mEdMoney.setBackgroundResource(R.drawable.keypad_blue_money);
				break;
		}
	}

	//endregion

	private boolean isTemplateEdit = false;

	/**
	 * fill information.
	 */
	public void fillRecord(CycleRecord record) {
		// The kind is selected and its sub-kinds reloaded before the sub-kind lookup, because
		// indexOfId searches the subKinds list that reloadKinds just replaced.
		if (record != null) {
			mEdMoney.setText(record.money);
			mSpKind.selectItem(DataLoader.indexOfId(kinds, record.kindId), true);
			reloadKinds(mSpKind.getSelectedItemPosition());
			mSpKinds.selectItem(DataLoader.indexOfId(subKinds, record.subKindId), true);
			mSpAcc.selectItem(DataLoader.indexOfId(accounts, record.accountId), true);
			mEdRemark.setText(record.remark);
			mSpItem.selectItem(DataLoader.indexOfId(items, record.itemId), true);
			attachmentPath = record.photo;
		} else {
			AppUtils.showToast(getActivity() , "No Data Found");
		}
	}

	private String templateName;

	/**
	 * loadTemplate
	 */
	public void loadTemplate() {
		// Fills the form from the template with id modeId. When the host is an
		// ExpenseManagerController, the template's name also becomes the bar title.
		RecordHelper recordHolder = new RecordHelper();
		CycleRecord record = recordHolder.getTemplate(getActivity() , Integer.valueOf(modeId));
		if (record != null) {
			templateName = record.name;
			mEdMoney.setText(record.money);
			mSpKind.selectItem(DataLoader.indexOfId(kinds, record.kindId), true);
			reloadKinds(mSpKind.getSelectedItemPosition());
			mSpKinds.selectItem(DataLoader.indexOfId(subKinds, record.subKindId), true);
			mSpAcc.selectItem(DataLoader.indexOfId(accounts, record.accountId), true);
			mEdRemark.setText(record.remark);
			mSpItem.selectItem(DataLoader.indexOfId(items, record.itemId), true);
			attachmentPath = record.photo;

			if( getActivity() instanceof ExpenseManagerController) {
				( (ExpenseManagerController) getActivity() ).setBarTitle(templateName);
			}
		} else {
			AppUtils.showToast(getActivity() , "No Data Found");
		}
	}

	/**
	 * load cycle record
	 */
	public void loadCycle() {
		// Besides the common fields, this restores end date, frequency position, GPS text,
		// location text and reference from the stored cycle.
		CycleStore dbhelper = new CycleStore();
		CycleRecord record = dbhelper.getCycle(getActivity(), Integer.valueOf(modeId));

		if (record != null) {
			mEdMoney.setText(record.money);
			mEdDate.setText(record.date);
			mEdEndDate.setText(record.endDate);
			// The stored frequency is used directly as a spinner position, matching saveRecord,
			// which stores getSelectedItemPosition.
			mSpFrequency.setSelection(record.frequency);
			mSpKind.selectItem(DataLoader.indexOfId(kinds, record.kindId), true);
			reloadKinds(mSpKind.getSelectedItemPosition());
			mSpKinds.selectItem(DataLoader.indexOfId(subKinds, record.subKindId), true);
			mSpAcc.selectItem(DataLoader.indexOfId(accounts, record.accountId), true);
			mEdRemark.setText(record.remark);
			mSpItem.selectItem(DataLoader.indexOfId(items, record.itemId), true);
			attachmentPath = record.photo;
			gpsText = record.gps;
			locationText = record.location;
			cycleReference = record.reference;
		} else {
			AppUtils.showToast(getActivity() , "No Data Found");
		}
	}

	/**
	 * The end date defaults to tomorrow when no date was passed. The frequency spinner gets three
	 * fixed choices whose ids are 1, 2 and 3, although the saved value is the position (0 to 2).
	 */
	public void setupCycle(Bundle bundle) {

		String exdate = bundle.getString("exdate");

		if(AppUtils.isEmpty(exdate)) {
			Calendar c = Calendar.getInstance();
			// Adding one day through Calendar rolls month and year over correctly.
			c.add(Calendar.DAY_OF_MONTH , 1);
			exdate = c.get(Calendar.YEAR) + "/" + AppConfig.twoDigits(c.get(Calendar.MONTH) + 1) + "/" + AppConfig.twoDigits(c.get(Calendar.DAY_OF_MONTH));
			mEdEndDate.setText(exdate);
		} else {
			mEdEndDate.setText(exdate);
		}

		String[] name = new String[]{
				getActivity().getString(R.string.frequency_every_day),
				getActivity().getString(R.string.frequency_every_week),
				getActivity().getString(R.string.frequency_every_month)
		};

		int[] value = new int[]{
				1,
				2,
				3
		};

		frequencies.clear();
		for (int i = 0; i < name.length; i++) {
			CategoryRecord info = new CategoryRecord();
			info.id = value[i];
			info.name = name[i];
			info.icon = "k99";
			frequencies.add(info);
		}

		frequencyAdapter = new ChoiceAdapter(getActivity(), frequencies);
		mSpFrequency.setAdapter(frequencyAdapter);
		// Frequencies are fixed, so the spinner shows no add entry.
		mSpFrequency.setShowAdd(false);
		mSpFrequency.setOnDoneListener(this);
		mSpFrequency.setOnItemSelectedListener(frequencySelectedListener);
	}

	/**
	 * Loads a plain record by modeId. The form is filled only when the returned id is positive.
	 * The original account id and amount are remembered so saveRecord can reverse them.
	 */
	private void loadNormalRecord() {
		Record record = new DBMethod().getRecord(getActivity(), Integer.valueOf(modeId));
		if (record.id > 0) {
			recordId = "" + record.id;
			mEdMoney.setText(record.money);
			mEdDate.setText(record.date);
			mSpKind.selectItem(DataLoader.indexOfId(kinds, record.kindId), true);
			reloadKinds(mSpKind.getSelectedItemPosition());
			mSpKinds.selectItem(DataLoader.indexOfId(subKinds, record.subKindId), true);
			mSpAcc.selectItem(DataLoader.indexOfId(accounts, record.accountId), true);
			mEdRemark.setText(record.remark);
			mSpItem.selectItem(DataLoader.indexOfId(items, record.itemId), true);
			accountIndex = record.accountId;
			baseMoney = record.money;
			attachmentPath = record.photo;
			gpsText = record.gps;
			locationText = record.location;

			if (!AppUtils.isEmpty(record.einvoice)) {
				einvoiceJson = record.einvoice;
			}

			if (!AppUtils.isEmpty(record.invoice)) {
				String invoice = record.invoice;
				// Example: "X,Y" gives part1 "X" and part2 "Y". "X" alone leaves part2 at its
				// previous value, "" by default.
				String[] part = invoice.split(",");

				if (part.length > 0) {
					invoiceNumberPart1 = part[0];
				}
				if (part.length > 1) {
					invoiceNumberPart2 = part[1];
				}

				mEdInvoice.setText(invoiceNumberPart1);
			}

			// Coordinates are parsed by removing spaces and splitting on the comma, so "1.5 ,
			// 2.25" becomes 1.5 and 2.25. A stored location text other than "0" is shown as is.
			// Otherwise a GPS value other than "0,0" is reverse-geocoded, and the raw GPS text is
			// shown if the lookup fails.
			if( !AppUtils.isEmpty(locationText) && !AppUtils.isEmpty(gpsText) && !locationText.equalsIgnoreCase("0")) {
				String[] gps = gpsText.replaceAll(" ", "").split(",");
				this.gpsLocation = new LatLng(Double.valueOf(gps[0]), Double.valueOf(gps[1]));
				mEditLocation.setText(locationText);
			} else if(!AppUtils.isEmpty(gpsText) && !gpsText.equalsIgnoreCase("0,0")) {
				try {
					String[] gps = gpsText.replaceAll(" ", "").split(",");
					this.gpsLocation = new LatLng(Double.valueOf(gps[0]), Double.valueOf(gps[1]));

					AddressLookup.lookup(gpsLocation, new AddressLookup.AddressCallback() {
						@Override
						public void onAddress(boolean success, String address) {
							if (success) {
								locationText = address;
								if (mEditLocation != null) {
									mEditLocation.setText(address);
								}
							} else {
								if (mEditLocation != null) {
									mEditLocation.setText(gpsText);
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.showToast(getActivity(), "GPS Error");
				}
			}

			// A photo that loads replaces the camera placeholder and hides its caption.
			Bitmap bitmap = AppConfig.loadBitmap(attachmentPath);
			if (bitmap != null) {
				mTextPhoto.setVisibility(View.GONE);
				mImgPhoto.setImageBitmap(BitmapUtils.roundCorners(bitmap, 20.0f));
			}
		}

		// Editing a record hides Save-New. This runs even when no record was found.
		mBottomLine.setBackgroundColor(Color.TRANSPARENT);
		mBtnSaveNew.setVisibility(View.GONE);
	}

	/**
	 * Runs on gaining and on losing focus alike.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean b) {
			onEditDone();
			if (mScrollview != null) {
				mScrollview.scrollBy(0, 10000);
			}
		}
	};

	/**
	 * While the remark is touched, its parent is asked not to intercept touches, so the remark can
	 * scroll its own text. The request is released on ACTION_UP. Returning false lets the EditText
	 * handle the event normally.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
				case R.id.iRemark:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
					break;
			}
			return false;
		}
	};

	/**
	 * Checks run in order: each spinner for no selection (-1) with its own hint, then stale
	 * positions and placeholder ids, then a required remark for cycles. The amount is then
	 * normalised, template mode is sent to saveTemplate, and a zero amount needs confirmation
	 * before saveRecord.
	 */
	private void validateAndSave(View view) {
		if (mSpKind.getSelectedItemPosition() == -1) {
			AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint2), false);
			return;
		} else {
			if (mSpKinds.getSelectedItemPosition() == -1 || subKinds.size() <= 0) {
				AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint3), false);
				return;
			}else if (mSpAcc.getSelectedItemPosition() == -1) {
				AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint4), false);
				return;
			} else if (mSpItem.getSelectedItemPosition() == -1) {
				AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint5), false);
				return;
			}
		}

		if(!validateSelections()) return;

		if (recordMode == Keys.ERecordMode.Cycle && AppUtils.isEmpty(mEdRemark.getText().toString())) {
			AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_hint6), false);
			return;
		}

		// Example: "12.5" is kept, while "abc" becomes "0" under either check. Only the exact text
		// "0" triggers the zero-amount confirmation below.
		if (!MoneyUtils.isNumber(mEdMoney.getText().toString())) {
			mEdMoney.setText("0");
		}

		try {
			Float.valueOf(mEdMoney.getText().toString());
		} catch (Exception e) {
			mEdMoney.setText("0");
		}

		if (recordMode == Keys.ERecordMode.Templet) {
			saveTemplate(view);
			return;
		}

		if (mEdMoney.getText().toString().equalsIgnoreCase("0")) {
			// The save runs only if the user confirms. Declining leaves the form as it is.
			DialogUtilis.showConfirm(getActivity(), getString(R.string.alert_title), getString(R.string.msg_money_zero), new DialogUtilis.ConfirmCallback() {
				@Override
				public void onConfirm(boolean isOk) {
					if (isOk) {
						saveRecord(view);
					}
				}
			});
		} else {
			saveRecord(view);
		}
	}

	/**
	 * A position at or beyond the list size means the spinner points past a list that was
	 * replaced. A negative id marks an entry the user must first add. The caller has already
	 * rejected -1 positions, so every get here is in range.
	 */
	private boolean validateSelections() {
		int selKindPos = mSpKind.getSelectedItemPosition();
		int selKindsPos = mSpKinds.getSelectedItemPosition();
		int selAccPos = mSpAcc.getSelectedItemPosition();
		int selItemPos = mSpItem.getSelectedItemPosition();

		if (selKindPos >= kinds.size()) {
			AppConfig.showMessage(getActivity(), getString(R.string.plz_rechoice_kind), false);
			return false;
		}
		if (selKindsPos >= subKinds.size()) {
			AppConfig.showMessage(getActivity(), getString(R.string.plz_rechoice_subkind), false);
			return false;
		}
		if (selAccPos >= accounts.size()) {
			AppConfig.showMessage(getActivity(), getString(R.string.plz_rechoice_account), false);
			return false;
		}
		if (selItemPos >= items.size()) {
			AppConfig.showMessage(getActivity(), getString(R.string.plz_rechoice_item), false);
			return false;
		}

		if (kinds.get(selKindPos).id < 0) {
			AppConfig.showMessage(getActivity(), getString(R.string.plz_add_kind), false);
			return false;
		}
		if (subKinds.get(selKindsPos).id < 0) {
			AppConfig.showMessage(getActivity(), getString(R.string.plz_add_subkind), false);
			return false;
		}
		if (accounts.get(selAccPos).id < 0) {
			AppConfig.showMessage(getActivity(), getString(R.string.plz_add_account), false);
			return false;
		}
		if (items.get(selItemPos).id < 0) {
			AppConfig.showMessage(getActivity(), getString(R.string.plz_add_item), false);
			return false;
		}
		return true;
	}

	/**
	 * saveTemplate
	 */
	private void saveTemplate(View view) {
		CycleRecord cycle = new CycleRecord();

		if (!MoneyUtils.isNumber(mEdMoney.getText().toString())) {
			mEdMoney.setText("0");
		}

		try {
			Float.valueOf(mEdMoney.getText().toString());
		} catch (Exception e) {
			mEdMoney.setText("0");
		}

		if (mSpKinds.getSelectedItemPosition() == -1 || subKinds.size() <= 0) {
			AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint3), false);
			return;
		}

		Account2 acc = accounts.get(mSpAcc.getSelectedItemPosition());
		Kind kind = kinds.get(mSpKind.getSelectedItemPosition());
		SubKind subKind = subKinds.get(mSpKinds.getSelectedItemPosition());
		Item item = items.get(mSpItem.getSelectedItemPosition());

		if (isTemplateEdit && recordMode == Keys.ERecordMode.Templet) {
			cycle.id = Integer.valueOf(modeId);
			RecordHelper recordHolder = new RecordHelper();
			CycleRecord record = recordHolder.getTemplate(getActivity() , Integer.valueOf(modeId));
			int sort = (record != null) ? record.sort : 0;
			cycle.sort = sort;
		} else {
			cycle.id = RecordHelper.nextTemplateId(getActivity());
		}

		cycle.name = templateName;
		cycle.money = mEdMoney.getText().toString();
		cycle.date = mEdDate.getText().toString();
		cycle.kindId = kind.id;
		cycle.subKindId = subKind.id;
		cycle.accountId = acc.id;
		cycle.itemId = item.id;
		cycle.remark = mEdRemark.getText().toString();
		cycle.type = (kindMode == EKindMode.expense) ? 1 : 2;
		cycle.photo = attachmentPath;
		cycle.rate = String.valueOf(acc.rate);

		// This local shadows the field. It is only the default text for the name prompt, which is
		// the existing name or else the remark.
		String templateName = cycle.remark;
		if(!AppUtils.isEmpty(cycle.name)) templateName = cycle.name;

		DialogUtilis.showInputDialog(getActivity(), getString(R.string.template_set_name), templateName, new DialogUtilis.InputCallback() {
			@Override
			public void onInput(boolean isOk, String text) {
				if (isOk) {
					if (AppUtils.isEmpty(text)) {
						AppConfig.showMessage(getActivity(), getString(R.string.template_enter_name));
					} else {
						RecordHelper recordHelper = new RecordHelper();
						cycle.name = text;
						// The third argument is false only when an existing template is edited in
						// template mode, and true otherwise.
						if (openMode != null && openMode.equalsIgnoreCase("1") && recordMode == Keys.ERecordMode.Templet) {
							recordHelper.saveTemplate(getActivity(), cycle, false);
						} else {
							recordHelper.saveTemplate(getActivity(), cycle, true);
						}

						AppConfig.showMessage(getActivity(), getString(R.string.template_save_ok));

						FragmentActivity context = getActivity();
						if (recordMode == Keys.ERecordMode.Templet) {
							getActivity().setResult(Activity.RESULT_OK, resultIntent);
						}

						// From the invoice button the view is mBtnInvoice, so this takes the else
						// branch. Outside template mode that leaves the form open and unchanged.
						if (view == mBtnSaveNew) {
							mEdMoney.setText("0");
							mEdRemark.setText("");
							mEdInvoice.setText("");
							einvoiceJson = null;
						} else {
							if (recordMode == Keys.ERecordMode.Templet) {
								closeWithTransition();
							}
						}

						if (context instanceof ExpenseManagerController) {
							((ExpenseManagerController) context).refreshAdapter();
						}
					}
				}
			}
		});
	}

	/**
	 * saveRecord
	 */
	private void saveRecord(View view) {
		// The values go into resultIntent extras first, then account balances are adjusted, then
		// the values are read back from the extras for the database call.
		Account2 acc = accounts.get(mSpAcc.getSelectedItemPosition());
		Kind kind = kinds.get(mSpKind.getSelectedItemPosition());
		SubKind subKind = subKinds.get(mSpKinds.getSelectedItemPosition());
		Item item = items.get(mSpItem.getSelectedItemPosition());

		resultIntent.putExtra("_ID", recordId);
		resultIntent.putExtra("Money", mEdMoney.getText().toString());
		resultIntent.putExtra("Date", mEdDate.getText().toString());
		resultIntent.putExtra("Kind", kind.id);
		resultIntent.putExtra("Kinds", subKind.id);
		resultIntent.putExtra("AccountDialog", acc.id);
		resultIntent.putExtra("Item", item.id);
		resultIntent.putExtra("Remark", mEdRemark.getText().toString());
		resultIntent.putExtra("Photo", attachmentPath);
		resultIntent.putExtra("Rate", acc.rate);

		invoiceNumberPart1 = mEdInvoice.getText().toString();
		// Example: invoice field "X" with part2 "Y" stores "X,Y". An empty part2 gives "X,".
		String invoice = invoiceNumberPart1 + "," + invoiceNumberPart2;
		resultIntent.putExtra("Invoice", invoice);

		locationText = mEditLocation.getText().toString();
		if( AppUtils.isEmpty(locationText) ) locationText = "";

		if (gpsLocation != null) {
			// The format is "lat , lon" with spaces, which loadNormalRecord strips again when
			// parsing.
			String gpsString = Double.toString(gpsLocation.latitude) + " , " + Double.toString(gpsLocation.longitude);
			resultIntent.putExtra("GPS", gpsString);
		} else {
			resultIntent.putExtra("GPS", "");
		}

		String result = "";

		// Balances move only in Normal mode. When editing, the old amount is first undone on the
		// original account and the new amount is then applied to the selected one. Example: an
		// expense edited on the same account, balance 100, old 30, new 50: 100+30=130 is written
		// and stored in the list, then 130-50=80 is written. Updating the list entry is what lets
		// the second step read 130.
		if (recordMode == Keys.ERecordMode.Normal) {
            int selectedAccountIndex = mSpAcc.getSelectedItemPosition();
            int savedAccountIndex = DataLoader.indexOfId(accounts, accountIndex);
            switch (kindMode) {
                case expense:
                    if (openMode != null) {
                        result = MoneyUtils.add(accounts.get(savedAccountIndex).balance, baseMoney);
                        dbHelper.updateField("acc_table", accounts.get(savedAccountIndex).id, "accMoney", result);
                        Account2 orgAccount = accounts.get(savedAccountIndex);
                        orgAccount.balance = result;
                        accounts.set(savedAccountIndex, orgAccount);
                    }
                    result = MoneyUtils.subtract(accounts.get(selectedAccountIndex).balance, mEdMoney.getText().toString());
                    dbHelper.updateField("acc_table", accounts.get(selectedAccountIndex).id, "accMoney", result);
                    break;
                case income:
                    if (openMode != null) {
                        result = MoneyUtils.subtract(accounts.get(savedAccountIndex).balance, baseMoney);
                        dbHelper.updateField("acc_table", accounts.get(savedAccountIndex).id, "accMoney", result);
                        Account2 orgAccount = accounts.get(savedAccountIndex);
                        orgAccount.balance = result;
                        accounts.set(savedAccountIndex, orgAccount);
                    }
                    result = MoneyUtils.add(accounts.get(selectedAccountIndex).balance, mEdMoney.getText().toString());
                    dbHelper.updateField("acc_table", accounts.get(selectedAccountIndex).id, "accMoney", result);
                    break;
            }
        }

		Bundle bundle = resultIntent.getExtras();
		String _id = bundle.getString("_ID");
		String money = bundle.getString("Money");
		String date = bundle.getString("Date");
		String kindId = Integer.toString(bundle.getInt("Kind"));
		String subKindId = Integer.toString(bundle.getInt("Kinds"));
		String accountId = Integer.toString(bundle.getInt("AccountDialog"));
		String remark = bundle.getString("Remark");
		String itemId = Integer.toString(bundle.getInt("Item"));
		String photo = bundle.getString("Photo");
		String gps = bundle.getString("GPS");
		String invoice2 = bundle.getString("Invoice");
		String rate = bundle.getString("Rate");
		// A cycle is built only in cycle mode. An edited cycle keeps its id, and a new one takes
		// nextCycleId.
		CycleRecord cycle = null;
		if (recordMode == Keys.ERecordMode.Cycle) {
			cycle = new CycleRecord();
			if (openMode != null) {
				cycle.id = Integer.valueOf(modeId);
			} else {
				cycle.id = CycleStore.nextCycleId(getActivity());
			}

			cycle.money = bundle.getString("Money");
			cycle.date = bundle.getString("Date");
			cycle.kindId = bundle.getInt("Kind");
			cycle.subKindId = bundle.getInt("Kinds");
			cycle.accountId = bundle.getInt("AccountDialog");
			cycle.itemId = bundle.getInt("Item");
			cycle.remark = bundle.getString("Remark");
			cycle.type = (kindMode == EKindMode.expense) ? 1 : 2;
            cycle.endDate = mEdEndDate.getText().toString();
            // The position is stored, not the CategoryRecord id. loadCycle reads it back as a
            // position.
            cycle.frequency = mSpFrequency.getSelectedItemPosition();
            cycle.photo = bundle.getString("Photo");
            cycle.gps = bundle.getString("GPS");
            cycle.invoice = bundle.getString("Invoice");
            cycle.rate = bundle.getString("Rate");
			cycle.reference = cycleReference;
		}

		// Only the expense calls pass einvoiceJson. A failed insert or update shows the error
		// hint, and the code still goes on to mark data changed and leave or reset. Modes other
		// than Normal save the cycle, passing whether it is new.
		switch (kindMode) {
			case expense:
				if (recordMode == Keys.ERecordMode.Normal) {
					if (openMode != null) {
						try {
							dbHelper.updateRecord(_id, money, date, kindId, subKindId, accountId, remark, itemId, DateUtils.getDateString(1), photo, invoice2, gps, locationText, rate, einvoiceJson);
							AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_edit_hint1), false);
						} catch (Exception e) {
							AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_edit_hint2), false);
						}
					} else {
						try {
							dbHelper.insertRecord(money, date, kindId, subKindId, accountId, remark, itemId, DateUtils.getDateString(1), photo, invoice2, gps, locationText , "0" , rate , einvoiceJson);
							AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_add_hint1), false);
						} catch (Exception e) {
							AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_add_hint2), false);
						}
					}
				} else {
					CycleStore dbhelper = new CycleStore();
					dbhelper.saveCycle(getActivity(), cycle, openMode == null);
				}
				break;
			case income:
				if (recordMode == Keys.ERecordMode.Normal) {
					if (openMode != null) {
						try {
							dbHelper.updateRecord(_id, money, date, kindId, subKindId, accountId, remark, itemId, DateUtils.getDateString(1), photo, invoice2, gps, locationText, rate);
							AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_edit_hint1), false);
						} catch (Exception e) {
							AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_edit_hint2), false);
						}
					} else {
						try {
							dbHelper.insertRecord(money, date, kindId, subKindId, accountId, remark, itemId, DateUtils.getDateString(1), photo, invoice2, gps, locationText, "0", rate);
							AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_add_hint1), false);
						} catch (Exception e) {
							AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_add_hint2), false);
						}
					}
				} else {
					CycleStore dbhelper = new CycleStore();
					dbhelper.saveCycle(getActivity(), cycle, openMode == null);
				}
				break;
		}
		// Runs after every save path here, whichever branch wrote the data.
		AppConfig.markDataChanged(getActivity());

		invoiceText = "";

		// Save returns RESULT_OK and closes. Save-New clears amount, remark, invoice and photo,
		// records the spinner positions, reloads accounts so their balances reflect the write, and
		// opens the calculator for the next entry.
		if (view == mBtnSave) {
			getActivity().setResult(Activity.RESULT_OK, resultIntent);
			closeWithTransition();
		} else {
			mEdMoney.setText("0");
			mEdRemark.setText("");
			mEdInvoice.setText("");
			einvoiceJson = null;
			attachmentPath = null;
			mImgPhoto.setImageResource(R.drawable.icon_camera);
			mTextPhoto.setVisibility(View.VISIBLE);

			savedAccountPos = mSpAcc.getSelectedItemPosition();
			savedKindPos = mSpKind.getSelectedItemPosition();
			savedKindsPos = mSpKinds.getSelectedItemPosition();
			savedItemPos = mSpItem.getSelectedItemPosition();

			reloadAccounts();
			showCalculator(mEdMoney);

			if (getActivity() instanceof ExpenseManagerController) {
				((ExpenseManagerController) getActivity()).pauseAdapter();
			}
		}
	}

	/**
	 * Replaces the account list and adapter with fresh data and keeps the current position.
	 */
	private void reloadAccounts() {
		int sel = mSpAcc.getSelectedItemPosition();

		DBMethod dbobject = new DBMethod();
		accounts = dbobject.getAccounts(getActivity());

		accountAdapter = new ChoiceAdapter(getActivity(), accounts);
		mSpAcc.setAdapter(accountAdapter);
		mSpAcc.setOnItemSelectedListener(accountSelectedListener);
		mSpAcc.setSelection(sel);
		mSpAcc.setOnDoneListener(this);
	}

	/**
	 * Replaces the sub-kind list with the sub-kinds of the kind at index, and selects the first.
	 * index must be a valid position in kinds.
	 */
	private void reloadKinds(int index) {
		Kind kind = kinds.get(index);

		DBMethod dbobject = new DBMethod();
		subKinds = dbobject.getSubKinds(getActivity(), kindMode, kind);

		kindsAdapter = new ChoiceAdapter(getActivity(), subKinds);
		mSpKinds.setAdapter(kindsAdapter);
		mSpKinds.setSelection(0);
		mSpKinds.setOnItemSelectedListener(kindsSelectedListener);
		mSpKinds.setOnDoneListener(this);
	}

	/**
	 * deleteRecord
	 */
	public void deleteRecord() {
		DBMethod dbobject = new DBMethod();
		Record record = dbobject.getRecord(getActivity(), Integer.valueOf(modeId));
		Account2 oldAccount;
		oldAccount = accounts.get(DataLoader.indexOfId(accounts, record.accountId));

		DatabaseHelper mDBHelper = new DatabaseHelper(getActivity());
		String mResult;
		if (record.type == 1) {
			mResult = MoneyUtils.add(oldAccount.balance, record.money);
			mDBHelper.updateField("acc_table", oldAccount.id, "accMoney", mResult);
		} else if (record.type == 2) {
			mResult = MoneyUtils.subtract(oldAccount.balance, record.money);
			mDBHelper.updateField("acc_table", oldAccount.id, "accMoney", mResult);
		}
		mDBHelper.deleteById("rec_table", record.id);
		mDBHelper.close();

		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.rec_delete1), Toast.LENGTH_SHORT).show();

		Bundle bundle = resultIntent.getExtras();
		bundle.putBoolean("delete", true);
		resultIntent.putExtras(bundle);

		getActivity().setResult(Activity.RESULT_OK, resultIntent);
		closeWithTransition();
	}

	//region Invoice

	private void loadInvoice(String msg) {
		// A code without an invoice number only shows a failure toast. Otherwise amount, date,
		// number and random part fill the form at once, and the remark becomes "name x qty =
		// amount". Example: "Tea", "2", "60" gives "Teax2=60". With network access, a detail query
		// then follows and may refine these fields.
		final InvoiceQrCode qrCode = new InvoiceQrCode(msg);

		if (!AppUtils.isEmpty(qrCode.invoiceNumber)) {
			mEdMoney.setText((qrCode.totalAmount == null) ? "" : qrCode.totalAmount);
			mEdDate.setText((qrCode.invoiceDate == null) ? "" : qrCode.invoiceDate);
			mEdInvoice.setText((qrCode.invoiceNumber == null) ? "" : qrCode.invoiceNumber);

			invoiceNumberPart2 = (qrCode.randomNumber == null) ? "" : qrCode.randomNumber;
			invoiceText = mEdInvoice.getText().toString();

			if (!AppUtils.isEmpty(qrCode.itemName) && !AppUtils.isEmpty(qrCode.itemQuantity) && !AppUtils.isEmpty(qrCode.itemAmount)) {
				String text = String.format("%sx%s=%s", qrCode.itemName, qrCode.itemQuantity, qrCode.itemAmount);
				mEdRemark.setText(text);
			}
		} else {
			AppUtils.showToast(getActivity(), getString(R.string.msg_scan_invoice_fail));
			return;
		}

		if (AppUtils.isNetworkAvailable(getActivity())) {
			qrCode.queryDetail(new InvoiceQrCode.InvoiceDetailCallback() {
				@Override
				public void onResult(final boolean isOK, final JSONObject info) {
					// The answer is dropped when getActivity() returns null. Otherwise all view updates run
					// through runOnUiThread.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									// A reply is applied only if invoiceText still equals the
									// queried number. A later scan or a save that reset
									// invoiceText makes an older reply be ignored.
									if (isOK && invoiceText.equalsIgnoreCase(qrCode.invoiceNumber)) {
										mEdMoney.setText((qrCode.totalAmount == null) ? "" : qrCode.totalAmount);
										if (!AppUtils.isEmpty(qrCode.invoiceDate)) {
											mEdDate.setText(qrCode.invoiceDate);
										}
										mEdInvoice.setText((qrCode.invoiceNumber == null) ? "" : qrCode.invoiceNumber);
										invoiceNumberPart2 = qrCode.randomNumber;

										// The full reply is kept as einvoiceJson, and the item
										// lines are rebuilt from details only when code is "200".
										String code = (info == null) ? null : info.getString("code");
										einvoiceJson = (info == null) ? "" : info.toString();
										if (isOK && code.equalsIgnoreCase("200")) {

											StringBuffer stringBuffer = new StringBuffer();
											JSONArray details = info.getJSONArray("details");

											// Each detail adds "descxqty=amount," plus a line
											// break. The remark is rewritten after each line and
											// ends with the whole list.
											for (int idx = 0; idx < details.length(); idx++) {
												JSONObject object = details.getJSONObject(idx);

												String description = object.getString("description");
												String quantity = object.getString("quantity");
												String amount = object.getString("amount");
												String text = String.format("%sx%s=%s,\n", description, quantity, amount);
												stringBuffer.append(text);
												mEdRemark.setText(stringBuffer.toString());
											}
										} else {
											String text = String.format("%sx%s=%s", qrCode.itemName, qrCode.itemQuantity, qrCode.itemAmount);
											mEdRemark.setText(text);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});


			// The raw code is also uploaded, and the reply is ignored.
			qrCode.uploadRaw(getActivity(), new InvoiceQrCode.InvoiceDetailCallback() {
				@Override
				public void onResult(boolean isOK, JSONObject info) {
				}
			});
		}
	}

	//endregion

	@Override
	protected void finalize() {
		// dbHelper is created when the view is built and closed when the view is destroyed; it is
		// also closed here when the object is collected.
		dbHelper.close();
	}

	/**
	 * Rebuilds the account, kind and item spinners from the database and restores the saved
	 * positions. The null check skips the work while the views are not bound. firstLoad is reset
	 * so restoring the kind selection does not open the sub-kind picker.
	 */
	@Override
	public void refreshData() {
		if(mSpAcc != null) {
			DBMethod dbobject = new DBMethod();
			accounts.clear();
			accounts = dbobject.getAccounts(getActivity());

			accountAdapter = new ChoiceAdapter(getActivity(), accounts);
			mSpAcc.setAdapter(accountAdapter);
			mSpAcc.setSelection(savedAccountPos);
			mSpAcc.setOnItemSelectedListener(accountSelectedListener);
			mSpAcc.setOnDoneListener(this);

			// kinds
			firstLoad = true;
			kinds.clear();
			kinds = dbobject.getKinds(getActivity(), kindMode);

			kindAdapter = new ChoiceAdapter(getActivity(), kinds);
			mSpKind.setAdapter(kindAdapter);
			mSpKind.setOnItemSelectedListener(kindSelectedListener);
			mSpKind.setSelection(savedKindPos);
			mSpKinds.setSelection(savedKindsPos);
			mSpKind.setOnDoneListener(this);

			// items
			items.clear();
			items = dbobject.getItems(getActivity());
			itemAdapter = new ChoiceAdapter(getActivity(), items);
			mSpItem.setAdapter(itemAdapter);
			mSpItem.setSelection(savedItemPos);
			mSpItem.setOnItemSelectedListener(itemSelectedListener);
			mSpItem.setOnDoneListener(this);
		}
	}
}
