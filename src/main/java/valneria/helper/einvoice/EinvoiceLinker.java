/*
 * Runs the phone-barcode carrier for e-invoice syncing. A dialog either shows the stored mobile
 * code as a CODE_39 barcode or offers a form to enter the mobile and verify codes. The user can
 * pick the ledger account that synced invoices are booked to, and the code launches
 * CarrierInvoiceSyncTask. Codes, account id, barcode switch and brightness level persist in
 * default SharedPreferences under the key* names, and static fields mirror them. While the barcode
 * switch is on, screen brightness is forced to manual at the stored level, and the values captured
 * at dialog open are put back on switch-off or cancel. showLinkDialog must run before onClick,
 * relink or syncAfterDismiss, because those use the views and dialog it builds.
 */
package valneria.helper.einvoice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EinvoiceLinker implements View.OnClickListener {
	/**
	 * Used for every view, preference, database and settings call; when it is a MainMenu, relink
	 * also reopens the e-invoice screen through it.
	 */
	private Context context = null;
    private ToggleButton barcodeSwitch;
	private EditText mobileCodeInput, verifyCodeInput;
	private Button linkButton, syncButton, accountButton;
	private TextView barcodeText, linkText;
	private LinearLayout linkPanel, barcodePanel;
	private ImageView barcodeImage;
	public static String einvCode = "YOUR_EINV_APP_ID";
	/**
	 * Static copies of the stored codes, refreshed by showLinkDialog and overwritten by relink;
	 * mobileCode is upper-cased before it is shown, encoded or saved.
	 */
	public static String mobileCode, verifyCode;
	/**
	 * Holds the latest account query; each account picker closes it once the lists are filled.
	 */
	public Cursor accountCursor;
	/**
	 * Built by showLinkDialog; relink cancels it and syncAfterDismiss dismisses it, so both fail
	 * if the dialog was never shown.
	 */
	AlertDialog dialog;
	
	/**
	 * Read from keyBarcodeSwitch and cleared whenever write-settings permission is missing or
	 * refused.
	 */
	public static Boolean barcodeSwitchOn = false;
	private SeekBar brightnessBar;
	/**
	 * barcodeLight falls back to 255 when no level was saved; the two saved values hold the system
	 * brightness and mode read at dialog open, and stay null if that read fails.
	 */
	public static Integer barcodeLight, savedBrightnessMode, savedBrightness;
	
	/**
	 * Ledger account for synced invoices; 0 means none chosen, which makes isLinked false and
	 * makes syncAfterDismiss ask for an account first.
	 */
	public static Integer einvAccountId = 0;
	public static List<Integer> accountIds = new ArrayList<Integer>();
	public static List<String> accountList = new ArrayList<String>();
	public static List<String> kindList = new ArrayList<String>();
	public static List<String> sectionList = new ArrayList<String>();
	public static List<String> tagList = new ArrayList<String>();
	/**
	 * Parallel lists rebuilt row by row by the account pickers: index i of each list describes the
	 * same account, and the spinner position indexes accountIdList.
	 */
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountIcons = new ArrayList<String>();
	private List<Integer> accountIdList = new ArrayList<Integer>();
	private List<Float> accountBalances = new ArrayList<Float>();
	private List<String> accountRates = new ArrayList<String>();
    
	private ArrayAdapter<String> accountAdapter;
    
	private DatabaseHelper eDb;
	private Spinner accountSpinner;
	/**
	 * Handed to every CarrierInvoiceSyncTask started here; it stays null unless showLinkDialog or
	 * setSyncListener set it.
	 */
	private CarrierInvoiceSyncTask.SyncCallback syncListener = null; 
	
	/**
	 * Row ids resolved by the sync starters, kept as strings because they are passed on in the
	 * bundle as strings.
	 */
	String kindId = "0";
	String kindsId = "0";
	String kindSecondId = "0";
	String kindThirdId = "0";
	SharedPreferences prefs;
	
	/**
	 * Opens the database helper and default preferences only; no views exist until showLinkDialog
	 * runs.
	 */
	public EinvoiceLinker(Context context) {
		this.context = context;
		eDb = new DatabaseHelper(this.context);
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	/**
	 * Linked means all three stored values are present, read from the preferences opened in the
	 * constructor; for example account 5 with an empty verify code gives false.
	 */
	public boolean isLinked(Context context) {
		int accountId;
		String mobile, verify;
		accountId = prefs.getInt("keyEinvAccount", 0);
    	mobile = prefs.getString("keyMobileCode", "");
    	verify = prefs.getString("keyVerifyCode", "");
    	if (accountId != 0 && !AppUtils.isEmpty(mobile) && !AppUtils.isEmpty(verify)) {
    		return true;
    	}
    	else return false;
	}
		
	// Shows the link / barcode dialog; the listener is handed to the sync task
	public void showLinkDialog(CarrierInvoiceSyncTask.SyncCallback syncListener) {
		einvAccountId = prefs.getInt("keyEinvAccount", 0);
		this.syncListener = syncListener;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		mobileCode = prefs.getString("keyMobileCode", "");
		verifyCode = prefs.getString("keyVerifyCode", "");
    	// 255 is used until the seek bar has saved a level.
    	barcodeLight = prefs.getInt("keyBarcodeLight", 255);
        barcodeSwitchOn = prefs.getBoolean("keyBarcodeSwitch", false);
		
		LayoutInflater adbInflater = LayoutInflater.from(context);
		View eView = adbInflater.inflate(R.layout.einv_link, null);
		
		linkPanel = (LinearLayout)eView.findViewById(R.id.einv_link_panel);
		// Panels start in barcode mode and are set for real once the stored code is checked
		// further down.
		linkPanel.setVisibility(View.GONE);
		
		barcodePanel = (LinearLayout)eView.findViewById(R.id.einv_barcode_panel);
		barcodePanel.setVisibility(View.VISIBLE);
		
		barcodeImage = (ImageView)eView.findViewById(R.id.einv_barcode);
		
		linkText = (TextView)eView.findViewById(R.id.link_einv);
        // Upper-cased so the barcode and its caption match; text CODE_39 cannot encode makes the
        // writer throw, which is caught below and leaves the image empty.
        mobileCode = mobileCode.toUpperCase();
        try {
			// An empty code yields a null bitmap, so the image is simply cleared.
			barcodeImage.setImageBitmap(encodeBarcode(mobileCode, BarcodeFormat.CODE_39, 1000, 160));
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		mobileCodeInput = (EditText)eView.findViewById(R.id.einv_input1);
		verifyCodeInput = (EditText)eView.findViewById(R.id.einv_input2);
		linkButton = (Button)eView.findViewById(R.id.einv_link);
		syncButton = (Button)eView.findViewById(R.id.einv_sync);
		accountButton = (Button)eView.findViewById(R.id.einv_acc);
		
		barcodeText = (TextView)eView.findViewById(R.id.barcode_text);
        brightnessBar = (SeekBar)eView.findViewById(R.id.einv_seekbar);
			
		barcodeSwitch = (ToggleButton)eView.findViewById(R.id.einv_switch);
		barcodeSwitch.setChecked(barcodeSwitchOn);
		barcodeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Permission is checked only when switching on; switching off needs no grant.
				boolean hasPermission = true;
				
				if (barcodeSwitch.isChecked()) {
					hasPermission = canWriteSettings(context);
				}
				
				// Without the grant the toggle is reverted and the user is asked; keyBarcodeSwitch
				// is left unchanged in this case.
				if (barcodeSwitch.isChecked() && !hasPermission) {
					barcodeSwitch.setChecked(false);
					requestWritePermission(context);
				}
				else {
					barcodeSwitchOn = barcodeSwitch.isChecked();
					brightnessBar.setEnabled(barcodeSwitchOn);
					
		        	AppUtils.setBoolPref(context, "keyBarcodeSwitch", barcodeSwitchOn);

					if (barcodeSwitchOn) {
						// Mode 0 is the manual value of SCREEN_BRIGHTNESS_MODE, so automatic
						// brightness does not override the level set next.
						setBrightnessMode(context, 0);
						if (setBrightness(context, barcodeLight)) {
							// The bar moves only when the write succeeded; setProgress also fires
							// onProgressChanged, which saves the same level again.
							brightnessBar.setProgress(barcodeLight);
				        }
					}
					else {
						// Restores only when both system values were read at dialog open.
						if (savedBrightness != null && savedBrightnessMode != null) {
							setBrightness(context, savedBrightness);
							setBrightnessMode(context, savedBrightnessMode);
						}
					}
				}
			}
		});
		
		// The link caption opens an external web page through ACTION_VIEW.
		linkText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://goo.gl/wMVdb2"));
				context.startActivity(intent);
			}
		});
		
		// Captures system brightness and mode before anything here changes them, so cancel and
		// switch-off can restore them; on failure the earlier static values, possibly null,
		// remain.
		try {
			savedBrightnessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			savedBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		// Requests manual mode straight away when the switch was stored on; setBrightnessMode does
		// nothing without permission.
		if (barcodeSwitchOn) {
			setBrightnessMode(context, 0);
		}
		
		// A stored on-switch is honoured only with permission; otherwise the toggle and static
		// flag show off, while keyBarcodeSwitch keeps its stored value so the check after show can
		// ask for the grant.
		if (barcodeSwitchOn && canWriteSettings(context)) {
			brightnessBar.setEnabled(true);
			setBrightness(context, barcodeLight);		
			brightnessBar.setProgress(barcodeLight);
		}
		else {
			barcodeSwitchOn = false;
			barcodeSwitch.setChecked(false);
			brightnessBar.setEnabled(false);
		}
		
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }
            
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				 // Each move writes the system level at once; the level is saved only when that
				 // write succeeded, so without permission nothing is persisted.
				 if (setBrightness(context, progress)) {
					 AppUtils.setIntPref(context, "keyBarcodeLight", Integer.valueOf(progress));
				 }
			}
        });
		
		// A non-empty code means linked: barcode and sync button are shown and the link button
		// becomes relink; an empty code shows the entry form and account button.
		barcodeText.setText(mobileCode);
		if (!mobileCode.isEmpty()) {
			linkPanel.setVisibility(View.GONE);
			barcodePanel.setVisibility(View.VISIBLE);
			syncButton.setVisibility(View.VISIBLE);
			accountButton.setVisibility(View.GONE);
			linkButton.setText(context.getResources().getString(R.string.einv_btn_relink));
		} else {
			linkPanel.setVisibility(View.VISIBLE);
			barcodePanel.setVisibility(View.GONE);
			syncButton.setVisibility(View.GONE);
			accountButton.setVisibility(View.VISIBLE);
			linkButton.setText(context.getResources().getString(R.string.einv_btn_link));
		}
		
		mobileCodeInput.setText(mobileCode);
		verifyCodeInput.setText(verifyCode);
		
		accountButton.setOnClickListener(this);
		syncButton.setOnClickListener(this);
		linkButton.setOnClickListener(this);
			
		AlertDialog.Builder adbuilder = new AlertDialog.Builder(context);
		adbuilder.setTitle(context.getResources().getString(R.string.einv_link_title));
		adbuilder.setView(eView);
		// Back or an outside touch cancels the dialog; catching any exception covers null saved
		// values, since unboxing them throws.
		adbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (barcodeSwitchOn) {
					try {
						setBrightness(context, savedBrightness);		
						setBrightnessMode(context, savedBrightnessMode);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
        });
		
		dialog = adbuilder.create();
		dialog.show();
		
		// Runs after show so the permission prompt appears above the link dialog.
		if (prefs.getBoolean("keyBarcodeSwitch", false) && !canWriteSettings(context)) {
			requestWritePermission(context);
		}
	}

	/**
	 * Plays click feedback, then routes the three dialog buttons by view id to the account picker,
	 * sync, or link/relink.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		AppConfig.clickFeedback(context);
		switch (viewId) {
			case R.id.einv_acc:
				selectAccount(null);
				break;
			case R.id.einv_sync:
				syncAfterDismiss();
				break;
			case R.id.einv_link:
				relink();
				break;
		}	
	}
		
	/**
	 * Replaces the callback for sync tasks started afterwards, so a sync can report back without
	 * the dialog ever being opened.
	 */
	public void setSyncListener(CarrierInvoiceSyncTask.SyncCallback listener) {
        this.syncListener = listener;
    }
	
	/**
	 * Acts on whichever panel is on screen: in barcode mode it asks to re-link; in entry mode it
	 * saves both typed codes if neither is empty, else shows a toast.
	 */
	private void relink() {
		// isShown is false for a GONE view, so this branch runs in barcode mode.
		if (!linkPanel.isShown()) {					
			DialogUtilis.ConfirmCallback callback = new DialogUtilis.ConfirmCallback() {
				@Override
				public void onConfirm(boolean res) {
					if (res) {
						// Both codes are cleared in memory and in preferences, so isLinked turns
						// false until new codes are saved.
						mobileCode = "";
			        	verifyCode = "";
			        	AppUtils.setStringPref(context, "keyMobileCode", mobileCode);
			        	AppUtils.setStringPref(context, "keyVerifyCode", verifyCode);
			        	linkPanel.setVisibility(View.VISIBLE);
						barcodePanel.setVisibility(View.GONE);
						syncButton.setVisibility(View.GONE);
						accountButton.setVisibility(View.VISIBLE);
						linkButton.setText(context.getResources().getString(R.string.einv_btn_link));
						// cancel, unlike dismiss, fires the cancel listener, restoring brightness
						// when the switch is on.
						dialog.cancel();
			        	
			        	if (context != null && context instanceof MainMenu) {
			        		((MainMenu)context).openEInvoice();
			            }
					}
				}
			};
			DialogUtilis.showConfirm(context, context.getString(R.string.alert_title), "確定要重新綁定手機條碼？", callback);
		}
		else if (!mobileCodeInput.getText().toString().isEmpty() && !verifyCodeInput.getText().toString().isEmpty()) {
			// The keyboard is hidden before the form is swapped for the barcode.
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mobileCodeInput.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
			mobileCode = mobileCodeInput.getText().toString();
			verifyCode = verifyCodeInput.getText().toString();
			// Only the mobile code is upper-cased; the verify code is stored exactly as typed.
			mobileCode = mobileCode.toUpperCase();
			barcodeText.setText(mobileCode);
			try {
				barcodeImage.setImageBitmap(encodeBarcode(mobileCode, BarcodeFormat.CODE_39, 1000, 160));
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			linkPanel.setVisibility(View.GONE);
			barcodePanel.setVisibility(View.VISIBLE);
			syncButton.setVisibility(View.VISIBLE);
			accountButton.setVisibility(View.GONE);
			linkButton.setText(context.getResources().getString(R.string.einv_btn_relink));
			// Codes are saved without checking the account, so a sync may still need to ask for
			// one.
			AppUtils.setStringPref(context, "keyMobileCode", mobileCode);
			AppUtils.setStringPref(context, "keyVerifyCode", verifyCode);
		}
		else {
			AppUtils.showToast(context, context.getString(R.string.main_link_error));
		}
	}
	
	/**
	 * Shows every account with the highest accsort first, preselecting einvAccountId. OK stores
	 * the chosen id in the static field and keyEinvAccount, then passes true to the callback.
	 * Cancel passes false, and the callback may be null.
	 */
	public void selectAccount(final DialogUtilis.ConfirmCallback callback) {
		LayoutInflater adbInflater = LayoutInflater.from(context);
        View eaView = adbInflater.inflate(R.layout.accselect, null);
        Integer accountCount = 0;
        String grup, bal;
        SQLiteDatabase db = eDb.getDatabase();
    	// Columns are read by position from select *: 0 id, 1 name, 2 rate, 4 balance, 6 icon.
    	accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
    	accountNames.clear();
    	accountIdList.clear();
    	accountBalances.clear();
    	accountIcons.clear();
    	accountRates.clear();
    	if (accountCursor.moveToFirst()) {
			do {
				grup = "";
				bal = "";
				// For example, name Cash, rate 30, with both options on, gives "Cash(30:1)," then
				// two spaces, the currency symbol and the formatted balance.
				if (AppConfig.showRate) grup = "(" + accountCursor.getString(2) + ":1),";
				if (!AppConfig.hideBalance) bal = "  " + AppConfig.currencySymbol + AppConfig.formatNumber("", accountCursor.getFloat(4));
		    	accountNames.add(accountCursor.getString(1) + grup + bal);
		    	accountIdList.add(Integer.valueOf(accountCursor.getInt(0)));
		    	accountBalances.add(accountCursor.getFloat(4));
		    	accountRates.add(accountCursor.getString(2));
		    	// An empty or "0" icon falls back to "m1".
		    	if (!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0")) {
		    		accountIcons.add(accountCursor.getString(6));
		    	}
		    	else {
		    		accountIcons.add("m1");
		    	}
		    	accountCount++;
			} while (accountCursor.moveToNext());
		}
    	accountCursor.close();
		db.close();
		
    	accountSpinner = (Spinner)eaView.findViewById(R.id.a_account);
    	accountAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, accountNames.toArray(new String[accountNames.size()]));
    	accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	accountSpinner.setAdapter(accountAdapter);
    	// The result for an id not in the list depends on AppConfig.indexOf.
    	accountSpinner.setSelection(AppConfig.indexOf(accountIdList, einvAccountId));
		
		new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.mobile_account)).setView(eaView)
	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					einvAccountId = accountIdList.get(accountSpinner.getSelectedItemPosition());
					AppUtils.setIntPref(context, "keyEinvAccount", einvAccountId);
					if (callback != null) callback.onConfirm(true);
				}
			})
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (callback != null) callback.onConfirm(false);
				}
			}).show();
	}
	
	/**
	 * Uses dismiss, so the cancel listener does not restore brightness, and then vibrates if
	 * enabled. With no account chosen it shows the same picker as selectAccount and syncs only on
	 * OK; Cancel drops the sync.
	 */
	private void syncAfterDismiss() {
		dialog.dismiss();
		
		if (AppConfig.vibrateEnabled) ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
		
		// Select einv account id
        if (einvAccountId == 0) {
			LayoutInflater adbInflater = LayoutInflater.from(context);
	        View eaView = adbInflater.inflate(R.layout.accselect, null);
	        Integer accountCount = 0;
	        String grup, bal;
	        SQLiteDatabase db = eDb.getDatabase();
	    	// Same query and list building as selectAccount, refilling the shared lists.
	    	accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
	    	accountNames.clear();
	    	accountIdList.clear();
	    	accountBalances.clear();
	    	accountIcons.clear();
	    	accountRates.clear();
	    	if (accountCursor.moveToFirst()) {
				do {
					grup = "";
					bal = "";
					if (AppConfig.showRate) grup = "(" + accountCursor.getString(2) + ":1),";
					if (!AppConfig.hideBalance) bal = "  " + AppConfig.currencySymbol + AppConfig.formatNumber("", accountCursor.getFloat(4));
			    	accountNames.add(accountCursor.getString(1) + grup + bal);
			    	accountIdList.add(Integer.valueOf(accountCursor.getInt(0)));
			    	accountBalances.add(accountCursor.getFloat(4));
			    	accountRates.add(accountCursor.getString(2));
			    	if (!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0")) {
			    		accountIcons.add(accountCursor.getString(6));
			    	}
			    	else {
			    		accountIcons.add("m1");
			    	}
			    	accountCount++;
				} while (accountCursor.moveToNext());
			}
	    	accountCursor.close();
			db.close();
			
	    	accountSpinner = (Spinner)eaView.findViewById(R.id.a_account);
	    	accountAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, accountNames.toArray(new String[accountNames.size()]));
	    	accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	accountSpinner.setAdapter(accountAdapter);
	    	accountSpinner.setSelection(AppConfig.indexOf(accountIdList, einvAccountId));
			
			new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.mobile_account)).setView(eaView)
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						einvAccountId = accountIdList.get(accountSpinner.getSelectedItemPosition());
						AppUtils.setIntPref(context, "keyEinvAccount", einvAccountId);
						// The id is stored first because startDefaultSync reads the account from
						// preferences.
						startDefaultSync();
					}
				})
		    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Do nothing
					}
				}).show();
		}
		else {
			startDefaultSync();
		}	
	}
		
	/**
	 * Resolves the invoice kind and sub-kind rows, creating them if absent, then starts a sync
	 * task with the given credentials and account. background maps straight to
	 * keyOpenBackgroundDownload.
	 */
	public void startEinvSync(String  mobileCodeStr, String verifyCodeStr, int accountId, boolean background) {
		Cursor kindCursor, kindsCursor;
		SQLiteDatabase db = eDb.getDatabase();
		kindCursor = db.rawQuery("select _id FROM kind_table WHERE kindtext =? ", 
				new String[]{context.getResources().getString(R.string.einv_kind)});
		// When no kind row has the e-invoice name, one is inserted with rate "1" and icon "k10".
		// Its id is then read as the highest _id in the table, so the new row must have received
		// the largest id.
		if (kindCursor.getCount() == 0) {
			db.execSQL("insert  INTO kind_table (kindtext,rate,pic) VALUES (?,?,?)  ",
					new String[]{context.getResources().getString(R.string.einv_kind),"1","k10"});
			kindCursor.close();
			kindCursor = db.rawQuery("SELECT _id FROM kind_table order by _id desc", null);
			kindCursor.moveToFirst();
			kindId = kindCursor.getString(0);
		} else {
			kindCursor.moveToFirst();
			kindId = kindCursor.getString(0);
		}
		kindCursor.close();
		
		// Sub-kinds are matched by name alone, so an existing row with this name is reused
		// whichever kind it belongs to; a new one is linked to kindId.
		kindsCursor = db.rawQuery("select _id FROM kinds_table WHERE kindstext =? ",
				new String[]{context.getResources().getString(R.string.einv_kind)});
		if (kindsCursor.getCount() == 0) {
			db.execSQL("insert  INTO kinds_table (kindid,kindstext,rate,pic) VALUES (?,?,?,?)  ",
					new String[]{kindId,context.getResources().getString(R.string.einv_kind),"1","k10"});
			kindsCursor.close();
			kindsCursor = db.rawQuery("SELECT _id FROM kinds_table order by _id desc", null);
			kindsCursor.moveToFirst();
			kindsId = kindsCursor.getString(0);
		} else {
			kindsCursor.moveToFirst();
			kindsId = kindsCursor.getString(0);
		}
		
		kindsCursor.close();
		// The database is closed before the task starts; the task receives the ids only through
		// the bundle.
		db.close();
		
		AnalyticsHelper.trackScreen(context, "/EInvSync");
		
		Bundle bundle = new Bundle();
		bundle.putString("keyKindID", kindId);
		bundle.putString("keyKindIDs", kindsId);
		bundle.putString("keyCardType", "1K0001");
		bundle.putInt("keyEinvAccount", accountId);
		bundle.putString("keyMobileCode", mobileCodeStr);
		bundle.putString("keyVerifyCode", verifyCodeStr);
		
		bundle.putBoolean("keyOpenBackgroundDownload", background);

		// Runs asynchronously; results reach syncListener, which may be null.
		CarrierInvoiceSyncTask eice = new CarrierInvoiceSyncTask(context, bundle, syncListener);
		eice.execute();
	}
	
	/**
	 * Resolves kind rows like startEinvSync, but reads the account and codes from preferences at
	 * call time and sends card type "3J0002" with background download off.
	 */
	public void startDefaultSync() {
		Cursor kindCursor, kindsCursor;
		SQLiteDatabase db = eDb.getDatabase();
		kindCursor = db.rawQuery("select _id FROM kind_table WHERE kindtext =? ", 
				new String[]{context.getResources().getString(R.string.einv_kind)});
		if (kindCursor.getCount() == 0) {
			db.execSQL("insert  INTO kind_table (kindtext,rate,pic) VALUES (?,?,?)  ",
					new String[]{context.getResources().getString(R.string.einv_kind),"1","k10"});
			kindCursor.close();
			kindCursor = db.rawQuery("SELECT _id FROM kind_table order by _id desc", null);
			kindCursor.moveToFirst();
			kindId = kindCursor.getString(0);
		} else {
			kindCursor.moveToFirst();
			kindId = kindCursor.getString(0);
		}
		kindCursor.close();
		
		kindsCursor = db.rawQuery("select _id FROM kinds_table WHERE kindstext =? ",
				new String[]{context.getResources().getString(R.string.einv_kind)});
		if (kindsCursor.getCount() == 0) {
			db.execSQL("insert  INTO kinds_table (kindid,kindstext,rate,pic) VALUES (?,?,?,?)  ",
					new String[]{kindId,context.getResources().getString(R.string.einv_kind),"1","k10"});
			kindsCursor.close();
			kindsCursor = db.rawQuery("SELECT _id FROM kinds_table order by _id desc", null);
			kindsCursor.moveToFirst();
			kindsId = kindsCursor.getString(0);
		} else {
			kindsCursor.moveToFirst();
			kindsId = kindsCursor.getString(0);
		}
		
		kindsCursor.close();
		db.close();
		
		AnalyticsHelper.trackScreen(context, "/EInvSync");
		
		// Read here rather than from the static fields, so an account just chosen in the picker is
		// used.
		int accountId = AppUtils.getIntPref(context, "keyEinvAccount", Integer.valueOf(0));
    	String mobileCodeStr = AppUtils.getStringPref(context, "keyMobileCode", "");
    	String verifyCodeStr = AppUtils.getStringPref(context, "keyVerifyCode", "");    	
    	Bundle bundle = new Bundle();
		bundle.putString("keyKindID", kindId);
		bundle.putString("keyKindIDs", kindsId);
		bundle.putString("keyCardType", "3J0002");
		bundle.putInt("keyEinvAccount", accountId);
		bundle.putString("keyMobileCode", mobileCodeStr);
		bundle.putString("keyVerifyCode", verifyCodeStr);
		bundle.putBoolean("keyOpenBackgroundDownload", false);

		CarrierInvoiceSyncTask eice = new CarrierInvoiceSyncTask(context, bundle, syncListener);
		eice.execute();
	}
	
	/**
	 * Returns null for an empty string. The ISO-8859-1 to UTF-8 round trip leaves ASCII text such
	 * as ABC123 unchanged, and any failure is rethrown as IllegalArgumentException, which both
	 * callers catch.
	 */
	private static Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		if (contents.length() == 0) return null;
		
		try {
            contents = new String(contents.getBytes("ISO-8859-1"), "UTF-8");
        } catch (Exception e) {
        	throw new IllegalArgumentException();
        }
        
        HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        
        MultiFormatWriter writer = new MultiFormatWriter();
        // The matrix size is read back rather than assumed to be 1000 by 160, so the pixel array
        // matches what the writer produced.
        BitMatrix result = writer.encode(contents, format, width, height, hints);
        int widths = result.getWidth();
        int heights = result.getHeight();
        int[] pixels = new int[widths * heights];
        
        for (int y = 0; y < heights; y++) {
            int offset = y * widths;
            for (int x = 0; x < widths; x++) {
                // Row-major layout: set modules black and the rest white, e.g. x 3, y 2 at width
                // 1000 lands at index 2003.
                pixels[offset + x] = result.get(x, y)? Color.BLACK: Color.WHITE;
            }
        }
                
        Bitmap bitmap = Bitmap.createBitmap(widths, heights, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, widths, 0, 0, widths, heights);
        
        return bitmap;
	}
	
	/**
	 * Returns true whenever permission is present, even if the old-platform window change fails,
	 * and false without permission or context.
	 */
	private boolean setBrightness(Context context, int brightness) {
        boolean hasPermission = false;
        if (context != null && canWriteSettings(context)) {
        	// From API 17 the system-wide level is written; older platforms change only an
        	// Activity's window, and other contexts get no change.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        	Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
	        } else {
	            // Older platforms: adjust only this activity's window brightness
	            try {     
	                if (context instanceof Activity) {
	                	// Example: 20 gives about 7.8 percent, below 10, so it is clamped to 0.1;
	                	// 128 gives 0.502.
	                	float pt = brightness / 255.0f;
	                	float percent = 100 * pt;
	                	WindowManager.LayoutParams params = ((Activity)context).getWindow().getAttributes();
	                	if (percent < 10) {
	                		params.screenBrightness = 0.1f;
	                	}
	                	else {
	                		params.screenBrightness = percent / 100.0f;
	                	}
	                    ((Activity)context).getWindow().setAttributes(params);
	                }
	            } catch (Exception e) {                    
	                e.printStackTrace();     
	            }	                    
	        }     
            hasPermission = true;
        } 
        return hasPermission;
	}
	
	/**
	 * Writes the system brightness mode and returns true only when permission allowed the write.
	 */
	private boolean setBrightnessMode(Context context, int mode) {
        boolean hasPermission = false;
        if (context != null && canWriteSettings(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
            hasPermission = true;
        } 
        return hasPermission;
	}
	
    /**
     * From API 23 the runtime write-settings grant is checked; earlier platforms grant it at
     * install, so true, and a null context gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings(Context context) {
        boolean hasPermission = false;
        
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = Settings.System.canWrite(context);
            } else {
                hasPermission = true;
            }
        }
        return hasPermission;
    }
    
    /**
     * Confirming opens the system write-settings page for this package; declining turns the switch
     * off in memory and in the toggle only.
     */
    private void requestWritePermission(final Context context) {
		DialogUtilis.ConfirmCallback callback = new DialogUtilis.ConfirmCallback() {
			@Override
			public void onConfirm(boolean res) {
				if (res) {
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                // NEW_TASK lets the page start even when the context is not an Activity.
	                intent.setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                context.startActivity(intent);
				}
				else {
					barcodeSwitchOn = false;
					barcodeSwitch.setChecked(barcodeSwitchOn);
				}
			}
		};
		DialogUtilis.showConfirm(context, context.getString(R.string.alert_title), context.getString(R.string.open_brightness_permission), callback);
    }
}
