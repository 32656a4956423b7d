/*
 * Records a money transfer between two accounts, with an optional fee. onCreate loads accounts and
 * items into parallel lists that back the spinners. The Save button shows a confirmation and
 * computes the converted amount into feeAmount. Confirming runs checkFeeAndSave and then
 * saveTransfer, which write the records and both balances, then finish. The Fee button opens a
 * separate dialog that picks the fee kind and sub-kind, kept in AppConfig and preferences. The
 * amount fields are filled by a calculator popup or by onActivityResult.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.utils.ThemeLib.EBgMode;
import valneria.view.CWSpinner;
import valneria.view.CalculatorPopup;
import valneria.viewcontroller.adapter.ChoiceAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class TransView extends Activity {
	private EditText dateEdit;
	private EditText moneyEdit;
	private EditText feeEdit;
	private EditText remarkEdit;
	private CWSpinner sourceSpinner;
	private CWSpinner destSpinner;
	private CWSpinner itemSpinner;
	private Button saveButton;
	private Button feeButton;
	private int day;
	private int month;
	private int year;
	private int hour;
	private int minute;
	/**
	 * Parallel per-account lists filled in one pass over acc_table. Index i in each list is the
	 * same row, and it is also position i in both account spinners, which share accountAdapter.
	 * Code looks accounts up by spinner position alone, so the lists must stay in step.
	 */
	private List<String> accountLabels = new ArrayList<String>();
	private List<String> accountIcons = new ArrayList<String>();
	private List<String> accountNames = new ArrayList<String>();
	private List<Integer> accountIds = new ArrayList<Integer>();
	/**
	 * Filled from column 2, the same column as accountCodes. It is read as a float and used as the
	 * per-account rate in the Save confirmation and the amount conversion.
	 */
	private List<Float> accountInitialMoney = new ArrayList<Float>();
	private List<Float> accountMoney = new ArrayList<Float>();
	private List<String> accountCodes = new ArrayList<String>();
	private ChoiceAdapter accountAdapter;

	/**
	 * Index 0 is a "new item" placeholder with id -1. The item spinner's adapter leaves it out, so
	 * spinner position p maps to itemIds.get(p + 1).
	 */
	private List<String> itemNames = new ArrayList<String>();
	private List<Integer> itemIds = new ArrayList<Integer>();
	private ChoiceAdapter itemAdapter;

	/**
	 * Rebuilt each time the fee dialog opens. subKindNames and subKindIds only hold rows of
	 * kinds_table whose parent column matches the selected kind.
	 */
	private List<String> kindNames = new ArrayList<String>();
	private List<Integer> kindIds = new ArrayList<Integer>();
	private List<String> subKindNames = new ArrayList<String>();
	private List<Integer> subKindIds = new ArrayList<Integer>();

	private ArrayAdapter<String> kindAdapter;
	private ArrayAdapter<String> subKindAdapter;
	private Spinner kindSpinner;
	private Spinner subKindSpinner;

	public DatabaseHelper dbHelper;
	public Cursor accountCursor;
	public Cursor itemCursor;
	public Cursor kindsCursor;
	public Cursor kindCursor;
	private LayoutInflater inflater;
	private View inflatedView;
	/**
	 * Last kind position the sub-kind list was built for. kindSelectListener only rebuilds the
	 * list when the selection differs from it.
	 */
	private int lastKindPosition = -1;
	private SharedPreferences preferences;
	private String exDate = "";
	
	private ScrollView scrollView;

	/**
	 * Kept so saveTransfer can hand the same intent back through setResult.
	 */
	Intent launchIntent;
	/**
	 * The transfer amount converted to the destination account. It is set by the Save click
	 * handler before the confirmation dialog and read by saveTransfer, so a save is only valid
	 * after that handler has run.
	 */
	private String feeAmount;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Asking for no title bar can throw once content is set. The exception is caught so
			// creation goes on with the title bar.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		AppConfig.initActivity(this, AppConfig.fullScreen);
		setContentView(R.layout.transview);
		setTitle(getResources().getString(R.string.tran_title));
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		launchIntent = getIntent();
		// The hint shows at most once per process, through the static AppConfig.hintShown.
		// "keyAlert7" is also written as true to preferences.
		if (!AppConfig.hintShown) {
			AppConfig.showMessage(this, getResources().getString(R.string.tran_hint), true);
			Editor editor = preferences.edit();
			editor.putBoolean("keyAlert7", true);
			editor.commit();

			AppConfig.hintShown = true;
		}

		String accountOrder;
		String itemSort;
		dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getDatabase();

		// Accounts come in accsort descending order, and that order fixes every spinner position.
		accountOrder = "select * from acc_table order by accsort desc";
		accountCursor = db.rawQuery(accountOrder, null);

		if (accountCursor.moveToFirst()) {
			do {
				String codes = "";
				if (AppConfig.showRate) {
					// With showRate on, the code goes between the name and the balance as
					// "(code:1),". The label then gets two spaces, the currency symbol and the
					// formatted column 4 balance.
					codes = "(" + accountCursor.getString(2) + ":1)," ;
				}
				String items = accountCursor.getString(1) +codes ;
				items += "  " +  AppConfig.currencySymbol + AppConfig.formatNumber("",accountCursor.getFloat(4));
				accountLabels.add(items);
				accountNames.add(accountCursor.getString(1));
				accountIds.add(Integer.valueOf(accountCursor.getInt(0)));
				accountMoney.add(Float.valueOf(accountCursor.getFloat(4)));
				accountCodes.add(accountCursor.getString(2));
				accountInitialMoney.add(accountCursor.getFloat(2));

				// A blank icon or the text "0" falls back to the "m1" drawable name, so every
				// account gets an image.
				if (AppUtils.isEmpty(accountCursor.getString(6))	|| accountCursor.getString(6).equalsIgnoreCase("0")){
					accountIcons.add("m1");
				} else {
					accountIcons.add(accountCursor.getString(6));
				}

			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		// The database is closed after the account pass. Later queries call getDatabase again.
		db.close();

		itemSort = "select * from item_table order by rev1 desc";

		itemNames.add(getResources().getString(R.string.in_new_item));
		itemIds.add(Integer.valueOf(-1));

		itemCursor = dbHelper.getDatabase().rawQuery(itemSort, null);
		if (itemCursor.moveToFirst()) {
			do {
				itemNames.add(itemCursor.getString(1));
				itemIds.add(Integer.valueOf(itemCursor.getInt(0)));
			} while (itemCursor.moveToNext());
		}
		itemCursor.close();
		
		scrollView = (ScrollView)findViewById(R.id.scrollview);		
		sourceSpinner = (CWSpinner) findViewById(R.id.tSource);
		destSpinner = (CWSpinner) findViewById(R.id.tDest);
		itemSpinner = (CWSpinner) findViewById(R.id.tItem);		
		sourceSpinner.setShowAdd(false);
		destSpinner.setShowAdd(false);
		sourceSpinner.setDialogText(getString(R.string.tran_dlg_src), "");
		destSpinner.setDialogText(getString(R.string.tran_dlg_dest), "");
		itemSpinner.setDialogText(getString(R.string.out_in_dlg_title4), getString(R.string.out_in_dlg_add4));
		
		List<String> viewValues = new ArrayList<String>();
		List<Integer> images = new ArrayList<Integer>();

		// Starts at 1 to leave out the placeholder, so the adapter has one entry fewer than
		// itemNames. Every entry uses the same "item" drawable.
		for (int i = 1; i < itemNames.size(); i++) {
			viewValues.add(itemNames.get(i));
			images.add(AppUtils.getDrawableId(this, "item"));
		}
		itemAdapter = new ChoiceAdapter(this, viewValues, images);
		itemSpinner.setAdapter(itemAdapter);
		itemSpinner.setOnItemSelectedListener(itemSelectListener);

		List<String> accountViews = new ArrayList<String>();
		List<Integer> accountImages = new ArrayList<Integer>();

		// Icons are resolved to drawable ids in account order, so image i lines up with label i.
		for (String icon : accountIcons) {
			accountImages.add(AppUtils.getDrawableId(this, icon));
		}

		for (int i = 0; i < accountLabels.size(); i++) {
			accountViews.add(accountLabels.get(i));
		}

		accountAdapter = new ChoiceAdapter(this, accountViews, accountImages);
		sourceSpinner.setAdapter(accountAdapter);
		destSpinner.setAdapter(accountAdapter);
		sourceSpinner.setOnItemSelectedListener(emptySelectListener);
		destSpinner.setOnItemSelectedListener(emptySelectListener);

		// Start year, month, day, hour and minute come from the current time. The date picker
		// opens on the stored year, month and day.
		final Calendar rightNow = Calendar.getInstance();
		year = rightNow.get(Calendar.YEAR);
		month = rightNow.get(Calendar.MONTH);
		day = rightNow.get(Calendar.DAY_OF_MONTH);
		hour = rightNow.get(Calendar.HOUR_OF_DAY);
		minute = rightNow.get(Calendar.MINUTE);

		dateEdit = (EditText) findViewById(R.id.tDate);		
		// Calendar months start at 0, so one is added for display. For example, month index 2
		// shows as "/03/".
		dateEdit.setText(year + "/" + AppConfig.twoDigits(month + 1) + "/" + AppConfig.twoDigits(day));
		dateEdit.setOnClickListener(dateClickListener);

		moneyEdit = (EditText)findViewById(R.id.tMoney);
		moneyEdit.setOnClickListener(amountClickListener);
		
		feeEdit = (EditText) findViewById(R.id.tMoneyFee);
		feeEdit.setOnClickListener(amountClickListener);
		
		saveButton = (Button) findViewById(R.id.btnSave_trans);
		feeButton = (Button) findViewById(R.id.btnFee_trans);
		saveButton.setOnClickListener(feeOrSaveClickListener);
		feeButton.setOnClickListener(feeOrSaveClickListener);

		remarkEdit = (EditText) findViewById(R.id.tRemark);	
		remarkEdit.setText(getResources().getString(R.string.tran_memo));

		// An "exdate" extra replaces the shown date text only. year, month and day keep today's
		// values, so the date picker still opens on today.
		if (launchIntent.getExtras() != null) {
			exDate = launchIntent.getExtras().getString("exdate");

			if (exDate != null && !exDate.equalsIgnoreCase("")) {
				dateEdit.setText(exDate);
			}	
		}

		applyTheme();
		AnalyticsHelper.trackScreen(this, "/TransView");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 121 carries a calculator result for the amount field, and 122 one for the
		// fee field. Each reads the "Number" extra, and only on RESULT_OK.
		if (requestCode == 121) {
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("Number");
				moneyEdit.setText(result);
			}
		}
		
		if (requestCode == 122) {
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("Number");
				feeEdit.setText(result);
			}
		}		
	}

	/**
	 * The fee kind and sub-kind are checked only when the fee is non-zero. If either row is
	 * missing from kind_table or kinds_table, an error shows and nothing is saved. With a zero fee
	 * the save goes ahead without a lookup.
	 */
	private void checkFeeAndSave() {

		if (AppConfig.toFloat(feeEdit.getText().toString()) != 0) {

			Cursor f_Cursor = dbHelper .getDatabase() .rawQuery("select * from kind_table WHERE _id="+ AppConfig.feeKindId, null);
			Cursor s_Cursor = dbHelper .getDatabase() .rawQuery("select * from kinds_table WHERE _id="	+ AppConfig.feeSubKindId, null);
			if (f_Cursor.getCount() <= 0) {
				AppConfig.showMessage(this, getString(R.string.fee_set_err), false);				
			} else {
				if (s_Cursor.getCount() <= 0) {
					AppConfig.showMessage(this, getString(R.string.fee_set_err), false);
				} else {				
					saveTransfer();
				}
			}
			f_Cursor.close();
			s_Cursor.close();
		} else {
			saveTransfer();
		}
	}

	/**
	 * Writes up to three records: the outgoing amount on the source account, an optional fee
	 * record, and the incoming converted amount on the destination account. It then rewrites both
	 * balances from the cached accountMoney values and closes the screen. It needs feeAmount from
	 * the Save handler and distinct source and destination positions.
	 */
	private void saveTransfer() {
		String m = moneyEdit.getText().toString();
		String fm = feeEdit.getText().toString();

		String da = dateEdit.getText().toString();
		String so = Integer.toString(accountIds.get(sourceSpinner
				.getSelectedItemPosition()));
		String in = Integer.toString(accountIds.get(destSpinner
				.getSelectedItemPosition()));
		String re = remarkEdit.getText().toString();
		// Adds one to skip the placeholder at itemIds index 0. Spinner position 0 gives the first
		// item_table row.
		String it = Integer.toString(itemIds.get(itemSpinner	.getSelectedItemPosition() + 1));

		String sc = accountCodes.get(sourceSpinner.getSelectedItemPosition());
		String dc = accountCodes.get(destSpinner.getSelectedItemPosition());
		
		dbHelper.insertRecord(m, da, "0", "0", so, re, it, DateUtils.getDateString(1), "", "", "", "", "1", sc, "");
		// The fee record uses the stored fee kind and sub-kind, "[fee]" before the remark, and
		// type "2" rather than "1".
		if (AppConfig.toFloat(fm) != 0) {
			dbHelper.insertRecord(fm, da, Integer.toString(AppConfig.feeKindId),
					Integer.toString(AppConfig.feeSubKindId), so,
					"[" + getString(R.string.msg_fee) + "]" + re, it, DateUtils.getDateString(1),"", "", "", "", "2", sc, "");
		}
		dbHelper.insertRecord(feeAmount, da, "0", "0", in, re, it, DateUtils.getDateString(1), "", "", "", "", "1", dc);

		// The source balance drops by the amount plus the fee. For example, a balance of 500, an
		// amount of 100 and a fee of 2 give 398. The base value is the balance cached when the
		// screen opened, not a fresh read.
		float source = accountMoney.get(sourceSpinner.getSelectedItemPosition());
		source = source - AppConfig.toFloat(moneyEdit.getText().toString())	- AppConfig.toFloat(feeEdit.getText().toString());

		dbHelper.updateField("acc_table", accountIds.get(sourceSpinner.getSelectedItemPosition()), "accMoney", Float.toString(source));
		float dest = accountMoney.get(destSpinner.getSelectedItemPosition());
		// The destination gains the converted feeAmount, not the typed amount. With a rate of 2
		// and an amount of 50, it gains 100.
		dest += AppConfig.toFloat(feeAmount.toString());
		dbHelper.updateField("acc_table", accountIds.get(destSpinner.getSelectedItemPosition()), "accMoney", Float.toString(dest));

		AppConfig.showMessage(this, getResources().getString(R.string.tran_finish), false);

		// The current time in GMT milliseconds is stored as "keyLastTrack".
		final Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		final java.util.Date d2 = ca.getTime();
		long dl = d2.getTime();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String ring = String.valueOf(sp.getString("keyOutRing", ""));
		Boolean defRing = sp.getBoolean("keyOutDef", false);

		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("keyLastTrack", dl);
		editor.commit();

		// When "keyOutDef" is false, the bundled ring1 sound plays. Otherwise the URI saved under
		// "keyOutRing" plays. Exceptions are swallowed so a sound failure can't stop the save from
		// finishing.
		if (defRing==false) {
			try {
				AppConfig.playRingtone(this, R.raw.ring1, Uri.parse(""));
			} catch (Exception e) {
			}
		} else {
			try {
				AppConfig.playRingtone(this, -1, Uri.parse(ring));
			} catch (Exception e) {
			}
		}

		setResult(RESULT_OK, launchIntent);
		finish();
	}


	/**** listener ******/
	private OnItemSelectedListener emptySelectListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private OnItemSelectedListener kindSelectListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Skips the rebuild when the selection still matches lastKindPosition. This keeps the
			// fee dialog's own setSelection call from redoing the list it has just built.
			if (kindSpinner.getSelectedItemPosition() != lastKindPosition) {
				if (AppConfig.vibrateEnabled) {
					Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vib.vibrate(AppConfig.vibrateDuration);
				}

				subKindNames.clear();
				subKindIds.clear();
				int selectedKind = kindIds.get(kindSpinner.getSelectedItemPosition());

				// The sub-kind listener is cleared before the adapter is swapped in.
				subKindSpinner.setOnItemSelectedListener(null);
				// The whole of kinds_table is scanned and only rows whose column 1 equals the
				// selected kind id are kept. Column 2 gives the name and column 0 the id.
				kindsCursor = dbHelper.queryTable("kinds_table");

				if (kindsCursor.moveToFirst()) {
					do {
						int parent = kindsCursor.getInt(1);
						if (selectedKind == parent) {
							subKindNames.add(kindsCursor.getString(2));
							subKindIds.add(Integer.valueOf(kindsCursor.getInt(0)));
						}
					} while (kindsCursor.moveToNext());
				}

				kindsCursor.close();
				subKindAdapter = new ArrayAdapter<String>(TransView.this,
						android.R.layout.simple_spinner_item, subKindNames
								.toArray(new String[subKindNames.size()]));
				subKindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				subKindSpinner.setAdapter(subKindAdapter);
				lastKindPosition = arg2;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Serves both the Fee and Save buttons and tells them apart by the view it gets.
	 */
	private OnClickListener feeOrSaveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {
				Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(AppConfig.vibrateDuration);
			}

			if (v == feeButton) {
				LayoutInflater factory = LayoutInflater.from(TransView.this);
				final View view = factory.inflate(R.layout.kindselect, null);
				kindNames.clear();
				kindIds.clear();
				kindCursor = dbHelper.queryTable("kind_table");

				if (kindCursor.moveToFirst()) {
					do {
						kindNames.add(kindCursor.getString(1));
						kindIds.add(Integer.valueOf(kindCursor.getInt(0)));
					} while (kindCursor.moveToNext());
				}
				kindCursor.close();

				subKindSpinner = (Spinner) view.findViewById(R.id.k_kinds);
				kindSpinner = (Spinner) view.findViewById(R.id.k_kind);
				kindAdapter = new ArrayAdapter<String>(TransView.this,android.R.layout.simple_spinner_item, kindNames.toArray(new String[kindNames.size()]));
				kindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				kindSpinner.setAdapter(kindAdapter);
				kindSpinner.setOnItemSelectedListener(kindSelectListener);
				// lastKindPosition is set to the stored fee kind's index before setSelection. The
				// listener then sees no change, and the sub-kind list is built just below instead.
				lastKindPosition = AppConfig.indexOf(kindIds, AppConfig.feeKindId);
				kindSpinner.setSelection(AppConfig.indexOf(kindIds, AppConfig.feeKindId));

				subKindNames.clear();
				subKindIds.clear();
				int selectedKind = kindIds.get(kindSpinner.getSelectedItemPosition());
				kindsCursor = dbHelper.queryTable("kinds_table");
				if (kindsCursor.moveToFirst()) {
					do {
						int parent = kindsCursor.getInt(1);
						if (selectedKind == parent) {
							subKindNames.add(kindsCursor.getString(2));
							subKindIds.add(Integer.valueOf(kindsCursor.getInt(0)));
						}
					} while (kindsCursor.moveToNext());
				}
				kindsCursor.close();
				subKindAdapter = new ArrayAdapter<String>(TransView.this, android.R.layout.simple_spinner_item, subKindNames.toArray(new String[subKindNames.size()]));
				subKindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				subKindSpinner.setAdapter(subKindAdapter);
				// Preselects the stored fee sub-kind among the sub-kinds of the selected kind.
				subKindSpinner.setSelection(AppConfig.indexOf(subKindIds, AppConfig.feeSubKindId));

				AlertDialog.Builder builder = new AlertDialog.Builder(TransView.this);
				AlertDialog dlg = builder
					.setTitle(getResources().getString(R.string.tran_fee))
					.setView(view)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							int subKindPosition = subKindSpinner.getSelectedItemPosition();
							// An empty sub-kind list gives position -1. In that case an error
							// shows and the stored fee settings stay unchanged.
							if (subKindPosition < 0) {
								AppConfig.showMessage(TransView.this, getString(R.string.fee_set_err), false);
								return;
							}
							// The choice goes into AppConfig for this process and is saved under
							// "keyFeeKind" and "keyFeeSKind" for later runs.
							AppConfig.feeKindId = kindIds.get(kindSpinner.getSelectedItemPosition());
							AppConfig.feeSubKindId = subKindIds.get(subKindPosition);

							Editor editor = preferences.edit();
							editor.putInt("keyFeeKind", AppConfig.feeKindId);
							editor.putInt("keyFeeSKind", AppConfig.feeSubKindId);
							editor.commit();
						}
					})
					.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
			}

			if (v == saveButton) {
				try {
					// Source and destination must be different spinner positions, and the amount
					// must not be zero. Either failure shows a message and stops before the
					// confirmation.
					if (sourceSpinner.getSelectedItemPosition() == destSpinner.getSelectedItemPosition()) {
						AppConfig.showMessage(TransView.this, getResources().getString(R.string.tran_alert), true);
						return;
					}
					if (AppConfig.toFloat(moneyEdit.getText().toString()) == 0) {
						AppConfig.showMessage(TransView.this, getResources().getString(R.string.tran_zero), true);
						return;
					}

					float sin = accountInitialMoney.get(sourceSpinner.getSelectedItemPosition());
					float din = accountInitialMoney.get(destSpinner.getSelectedItemPosition());
					// The rate is the source account's rate value divided by the destination's.
					// For example, values 2 and 1 with an amount of 50 give a feeAmount of 100,
					// formatted through AppConfig.formatNumber.
					float rate = sin/din;
					feeAmount = AppConfig.formatNumber("",AppConfig.toFloat(moneyEdit.getText().toString()) * rate);

					AlertDialog.Builder builder = new AlertDialog.Builder(TransView.this);
					// The confirmation lists source name, rate, amount and fee, then destination
					// name, rate and converted amount. Only OK goes on to checkFeeAndSave.
					AlertDialog dlg = builder
							.setTitle(getResources().getString(R.string.tran_m1))
							.setMessage(
									getResources().getString(R.string.tran_m2)
									+ accountNames.get(sourceSpinner.getSelectedItemPosition()) + "\n"
									+ getResources().getString(R.string.tran_m3) + AppConfig.formatNumber("",
									accountInitialMoney.get(sourceSpinner.getSelectedItemPosition())) + ":1\n"
									+ getResources().getString(R.string.tran_m4) + moneyEdit.getText().toString() + "\n"
									+ getResources().getString(R.string.tran_m5) + feeEdit.getText().toString() + "\n"
									+ "---------------------------\n"
									+ getResources().getString(R.string.tran_m6) + accountNames.get(destSpinner.getSelectedItemPosition()) + "\n"
									+ getResources().getString(R.string.tran_m7) + AppConfig.formatNumber("",
									accountInitialMoney.get(destSpinner.getSelectedItemPosition())) + ":1\n"
									+ getResources().getString(R.string.tran_m8) + feeAmount)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int whichButton) {
									checkFeeAndSave();
								}
							})
							.setNegativeButton("Cancel",	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
								}
							}).show();
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.showToast(TransView.this, getString(R.string.err_0x2001));
				}
				v.setVisibility(View.VISIBLE);
			}
		}
	};

	private OnClickListener dateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker opens on the stored year, month and day. Choosing a date updates those
			// fields and rewrites the text with the month plus one.
			new DatePickerDialog(TransView.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,	int dayOfMonth) {
					TransView.this.year = year;
					TransView.this.month = monthOfYear;
					TransView.this.day = dayOfMonth;
						dateEdit.setText(year + "/"
							+ AppConfig.twoDigits(monthOfYear + 1) + "/"
							+ AppConfig.twoDigits(dayOfMonth));
				}
			}, year, month, day).show();
		}
	};
	
	/**
	 * Both amount fields open the same calculator. It is set up with kind "1" and the field's
	 * current text as input. The intent goes into the static CalculatorPopup.resultIntent before
	 * the popup is shown for the tapped field.
	 */
	private OnClickListener amountClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled){
				Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(AppConfig.vibrateDuration); 
			}
			if (v == moneyEdit) {
				Intent intent = new Intent();
				intent.setClass(TransView.this, CalcView.class);
				Bundle bundle = new Bundle();
				bundle.putString("kind", "1");
				bundle.putString("input", moneyEdit.getText().toString());
				intent.putExtras(bundle);				
				CalculatorPopup.resultIntent = intent;		
				CalculatorPopup.showCalculatorFor(TransView.this, (EditText)v);
			}

			if (v == feeEdit) {
				Intent intent = new Intent();
				intent.setClass(TransView.this, CalcView.class);
				Bundle bundle = new Bundle();
				bundle.putString("kind", "1");
				bundle.putString("input", feeEdit.getText().toString());
				intent.putExtras(bundle);				
				CalculatorPopup.resultIntent = intent;		
				CalculatorPopup.showCalculatorFor(TransView.this, (EditText)v);
			}
		}
	};

	private OnItemSelectedListener itemSelectListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
			// Position -1 from the item spinner opens the new-item dialog. Any other position is a
			// normal choice and needs no action here.
			if (arg2 == -1) {
				if (AppConfig.vibrateEnabled){
					Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vib.vibrate(AppConfig.vibrateDuration); 
				}
				inflater = LayoutInflater.from(TransView.this);
				inflatedView = inflater.inflate(R.layout.datainput, null);
				final EditText itemInput = (EditText)inflatedView.findViewById(R.id.input);
				AlertDialog.Builder builder = new AlertDialog.Builder(TransView.this);
				AlertDialog dlg = builder.setTitle(getString(R.string.in_new_item)).setView(inflatedView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							// An empty name shows an alert and restores the earlier selection, so
							// nothing is added.
							if (AppUtils.isEmpty(itemInput.getText().toString())) {
								DialogUtilis.showAlert(TransView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
								itemSpinner.restoreSelection();
							} else {
								// After the insert, item_table is re-read and both item lists are
								// rebuilt with the placeholder at index 0. itemCount counts only
								// real rows.
								dbHelper.addItem(itemInput.getText().toString());
								String itemSortOrder = "select * from item_table order by rev1 desc";
								itemCursor = dbHelper.getDatabase().rawQuery(itemSortOrder, null);
								int itemCount = 0;
								itemNames.clear();
								itemIds.clear();
								itemNames.add(getResources().getString(R.string.in_new_item));
								itemIds.add(Integer.valueOf(-1));
								if (itemCursor.moveToFirst()) {
									do {
										itemNames.add(itemCursor.getString(1));
										itemIds.add(Integer.valueOf(itemCursor.getInt(0)));
										itemCount++;
									} while (itemCursor.moveToNext());
								}
								itemCursor.close();
								List<String> viewValues = new ArrayList<String>();
								List<Integer> images = new ArrayList<Integer>();

								for (int i = 1; i < itemNames.size(); i++) {
									viewValues.add(itemNames.get(i));
									images.add(AppUtils.getDrawableId(TransView.this, "item"));
								}
								itemAdapter = new ChoiceAdapter(TransView.this, viewValues, images);
								itemSpinner.setAdapter(itemAdapter);
								// Selects the last adapter entry, itemCount - 1. With three rows
								// it is position 2, the last row in rev1 descending order.
								itemSpinner.setSelection(itemCount - 1);
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancelling restores the earlier item selection.
							itemSpinner.restoreSelection();
						}
					}).show();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	/**
	 * Sets backgrounds for the header, body and bottom bar, and text colors for the buttons and
	 * field titles, from ThemeLib resource ids. It reads saveButton and feeButton, so it must run
	 * after onCreate has looked them up.
	 */
	private void applyTheme() {

		ThemeLib tl = new ThemeLib(this);
		RelativeLayout headerBg	= (RelativeLayout) findViewById(R.id.listHeader);
		headerBg.setBackgroundResource(tl.getResId(EBgMode.HeaderBG));
		RelativeLayout bodyBg = (RelativeLayout) findViewById(R.id.bg_transview);
		bodyBg.setBackgroundResource(tl.getResId(EBgMode.BG));
		RelativeLayout inputBgRl = (RelativeLayout) findViewById(R.id.bottom);
		inputBgRl.setBackgroundResource(tl.getResId(EBgMode.BottomBtnBG));
		
		TextView cancelB = (TextView) findViewById(R.id.btnCancel_trans);
		cancelB.setTextColor(getResources().getColorStateList(tl.getResId(EBgMode.BtnBackColor)));
		
		saveButton.setTextColor(getResources().getColor(tl.getResId(EBgMode.BtnTextColor)));
		feeButton.setTextColor(getResources().getColor(tl.getResId(EBgMode.BtnTextColor)));

		TextView TexV = (TextView) findViewById(R.id.title_money);
		TexV.setTextColor(getResources().getColor(tl.getResId(EBgMode.TextColor)));
		TexV = (TextView) findViewById(R.id.title_feemon);
		TexV.setTextColor(getResources().getColor(tl.getResId(EBgMode.TextColor)));
		TexV = (TextView) findViewById(R.id.title_date);
		TexV.setTextColor(getResources().getColor(tl.getResId(EBgMode.TextColor)));
		TexV = (TextView) findViewById(R.id.title_tran_src);
		TexV.setTextColor(getResources().getColor(tl.getResId(EBgMode.TextColor)));
		TexV = (TextView) findViewById(R.id.title_tran_dest);
		TexV.setTextColor(getResources().getColor(tl.getResId(EBgMode.TextColor)));
		TexV = (TextView) findViewById(R.id.title_item);
		TexV.setTextColor(getResources().getColor(tl.getResId(EBgMode.TextColor)));
		TexV = (TextView) findViewById(R.id.title_remark);
		TexV.setTextColor(getResources().getColor(tl.getResId(EBgMode.TextColor)));
	}	
}
