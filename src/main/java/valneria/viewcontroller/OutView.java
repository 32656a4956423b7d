/*
 * Activity form for entering or editing one expense record: date, amount, kind and sub-kind,
 * account, item, remark, invoice number, photo and location. onCreate loads the kind, account and
 * item tables into parallel lists whose index 0 is an add-new placeholder, fills the spinners from
 * index 1 onward, and in edit mode reloads the stored row from rec_table. Spinner listeners open
 * dialogs that insert new kinds, sub-kinds, accounts or items and then rebuild the lists. Other
 * listeners start the calculator, date picker, camera, album, QR scanner, voice input and map,
 * whose answers come back through onActivityResult. Saving runs saveOrCheck, validateInput and
 * saveRecord, which adjusts account balances, writes the record and then either finishes or resets
 * for the next entry.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.lib.valneria.AppConfig;
import valneria.utils.MoneyUtils;
import com.lib.valneria.R;
import com.lib.valneria.widget2;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.helper.einvoice.InvoiceQrCode;
import valneria.utils.AddressLookup;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ImageUtils;
import valneria.utils.ThemeLib;
import valneria.view.CWSpinner;
import valneria.view.CalculatorPopup;
import valneria.viewcontroller.adapter.ChoiceAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutView extends Activity {
	/*views */
	private CWSpinner kindSpinner,subKindSpinner, accountSpinner, itemSpinner;
	private EditText dateEdit, moneyEdit, remarkEdit, invoiceEdit;

	private ScrollView scrollView;
	private TextView captionView, locationView;
	private Button cancelButton, saveButton, saveNewButton, photoButton,	invoiceButton;
	private LinearLayout voiceButton, mapButton;
	public ImageView photoView;
	private ImageView kindIconView;
	/*for location*/
	private Location lastLocation;
	
	/*DB */
	public Cursor kindCursor, subKindCursor, accountCursor, itemCursor;
	Intent resultIntent;
	Bundle extras;
	public DatabaseHelper dbHelper;
	
	/*data */
	private String mode, kindCode="", recordId="", einvoiceJson="", addressText="";
	/**
	 * mode and modeId come from the launching intent; a non-null mode switches the form to edit
	 * mode for the rec_table row whose _id is modeId. exDate and exMoney, when non-empty, override
	 * the date and amount after everything else is loaded.
	 */
	private String modeId, exDate="", exMoney="", photoPath="", locationSource="", locationProvider="", gpsText="";
	/**
	 * invoiceNo is the number shown in invoiceEdit; invoiceNo2 is the part stored after the comma
	 * in the record's invoice column, filled from a scanned code's random number and written back
	 * on save.
	 */
	private String invoiceNo="", invoiceNo2="";
	/**
	 * Amount of the record being edited; saveRecord adds it back to the old account before
	 * subtracting the new amount.
	 */
	private float oldMoney = 0;
	/**
	 * Holds the account id read from column 5 of the edited record; saveRecord turns it into a
	 * list index with AppConfig.indexOf(accountIds, ...).
	 */
	private int oldAccountPosition = 0; 
	
	/**
	 * kindNames and kindRowIds start with an add-new entry (row id -1), so spinner position p is
	 * list index p+1, while kindIds holds only the icon codes from column 4 and is indexed by
	 * spinner position directly. Example: rows (id 7, name A) and (id 3, name B) give kindRowIds
	 * [-1, 7, 3] and kindIds [codeA, codeB]; spinner position 1 means row id 3 and icon code
	 * kindIds.get(1).
	 */
	private java.util.List<String> kindNames = new ArrayList<String>(), kindIds = new ArrayList<String>();
	private java.util.List<Integer> kindRowIds = new ArrayList<Integer>();
	
	/**
	 * Sub-kinds of the selected kind, rebuilt by loadSubKinds, with the same placeholder at index
	 * 0 as the kind lists.
	 */
	private java.util.List<String> subKindNames = new ArrayList<String>();
	private java.util.List<Integer> subKindIds = new ArrayList<Integer>();
	
	/**
	 * accountNames, accountIds and accountBalances carry the add-new placeholder at index 0 (id
	 * -1, balance -1), while accountCodes and accountRates are filled only from table rows, so
	 * they line up with spinner positions without the +1 shift.
	 */
	private java.util.List<String> accountNames = new ArrayList<String>(), accountCodes = new ArrayList<String>();
	private java.util.List<Integer> accountIds = new ArrayList<Integer>();
	private java.util.List<Float> accountBalances = new ArrayList<Float>();
	private java.util.List<String> accountRates = new ArrayList<String>();

	/**
	 * Item lists with the same placeholder at index 0; every item is drawn with the shared "item"
	 * icon.
	 */
	private java.util.List<String> itemNames = new ArrayList<String>();
	private java.util.List<Integer> itemIds = new ArrayList<Integer>();
	/**
	 * Each adapter is built from its list minus the placeholder and is replaced, not updated,
	 * whenever that list is rebuilt.
	 */
	private ChoiceAdapter kindAdapter, subKindAdapter, accountAdapter, itemAdapter;
	private ArrayAdapter<String> accountLabelAdapter;
	
	/**
	 * Static. lastGeoPoint persists across OutView instances for as long as the process lives;
	 * currentGeoPoint is cleared in onCreate.
	 */
	private static GeoPoint lastGeoPoint, currentGeoPoint;
	/**
	 * Receives the location updates requested in onCreate and acts only while tracking is true.
	 * Each fix updates currentGeoPoint and the window title, but the address lookup runs only for
	 * the first fix: latLng is set before the lookup starts, so later fixes find it non-null and
	 * skip it.
	 */
	public final LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location loc) {
			if (tracking) {
				currentGeoPoint = toGeoPoint(loc);				
				// GeoPoint stores microdegrees, so dividing by 1e6 gives degrees again: 12500000
				// becomes 12.5.
				double lat = currentGeoPoint.getLatitudeE6()/1e6;
				double lon = currentGeoPoint.getLongitudeE6()/1e6;
				// Title shows the caption, the source tag set by startLocationUpdates ("GPS" or
				// "NET") and the coordinates, e.g. "(GPS:12.5 , 45.25)".
				setTitle(getResources().getString(R.string.out_caption)+" ("+locationSource+":"+Double.toString(lat)+" , "+Double.toString(lon)+")");
			
				if (latLng==null) {
					latLng = new LatLng(lat, lon);
					AddressLookup.lookup(latLng, new AddressLookup.AddressCallback() {
						@Override
						public void onAddress(boolean isSuccess, String address) {
							if (isSuccess) {
								locationView.setText(address);
							} else {
								// A failed lookup shows the raw coordinates of that first fix
								// instead of an address.
								locationView.setText(Double.toString(latLng.latitude)+" , "+Double.toString(latLng.longitude));
							}
						}
					});
				}
			}
		}		
	};;
	/**
	 * Coordinates saved with the record. They are set by the first location fix, by parsing an
	 * edited record's GPS text, or by the map screen's result, and saveRecord prefers them over
	 * currentGeoPoint.
	 */
	private LatLng latLng;
	/**
	 * Gates locationListener; onCreate sets it only on the paths where it requests updates.
	 */
	private boolean tracking = false;
	private LocationManager locationManager;

	/* for Calendar */
	private int year;
	/**
	 * year, month and dayOfMonth follow Calendar, so month is zero-based and the text always shows
	 * month + 1.
	 */
	private int month;
	private int dayOfMonth;
	/**
	 * firstSelection stops the automatic sub-kind dropdown from opening on the selection made
	 * during onCreate. showWidgetOnExit is cleared whenever the activity starts with extras, and
	 * onDestroy starts the widget update service only while it stays true.
	 */
	private boolean firstSelection=true, showWidgetOnExit=true;
	/**
	 * File URI of the camera output, read back when request 1009 returns.
	 */
	private Uri photoUri;

	/**
	 * Static, so paths chosen before leaving for the camera or album are still there if the result
	 * reaches a new OutView instance in the same process.
	 */
	private static String cameraPhotoPath="", cropPhotoPath="";

		
	/**
	 * Position -1 is treated as the add-new choice: a dialog with a name field and icon picker
	 * inserts the kind, reloads the kind lists and selects the last entry. Any other position
	 * reloads the sub-kinds for the selected kind and may open the sub-kind dropdown.
	 */
	private AdapterView.OnItemSelectedListener kindSelectListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == -1) {
				//add new
				AppConfig.clickFeedback(OutView.this);
				LayoutInflater dlg_inflater = LayoutInflater.from(OutView.this);
				View input = dlg_inflater.inflate(R.layout.kindinput, null);
				final EditText kindInput =  (EditText) input.findViewById(R.id.input_kind);
				TextView kindTitle = (TextView) input.findViewById(R.id.inputtitle_kind);
				kindTitle.setText(getResources().getString(R.string.out_new_kind));
				kindTitle.setVisibility(View.GONE);
				// kindIconView is the preview inside this dialog; kindIconClickListener later
				// changes both its image and kindCode.
				kindIconView =  (ImageView) input.findViewById(R.id.preIcon_kind);
				kindIconView.setOnClickListener(kindIconClickListener);
				// A new kind starts with the k99 icon, so OK always has a code to store even when
				// no icon is picked.
				kindIconView.setImageResource(R.drawable.k99);  
				kindCode = "k99";
				
				new AlertDialog.Builder(OutView.this)
			    .setTitle(getString(R.string.out_new_kind))
			    .setView(input)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int whichButton) {
			            if (AppUtils.isEmpty(kindInput.getText().toString())) {
			            	DialogUtilis.showAlert(OutView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
			            	// An empty name stores nothing and returns the spinner to its previous
			            	// choice, so it does not stay on the add-new row.
			            	kindSpinner.restoreSelection();
			            }
			            else {
			                String value = kindInput.getText().toString();
			                dbHelper.addKind(value, kindCode);
			                
							kindCursor = dbHelper.queryTable("kind_table");
							// All three lists are cleared and refilled together, placeholder
							// first, so the index rule between them still holds after the insert.
							kindIds.clear();
							kindNames.clear();
							kindRowIds.clear();
							
							kindNames.add(getResources().getString(R.string.out_new_kind));
							kindRowIds.add(-1);
							
							// Counts table rows only, so recordCount - 1 is the position of the
							// last row in the rebuilt spinner; with 5 rows, position 4 is
							// selected.
							Integer recordCount = 0;
							if (kindCursor.moveToFirst()) {
								do {
									kindIds.add(kindCursor.getString(4));
									kindNames.add(kindCursor.getString(1));
									kindRowIds.add(kindCursor.getInt(0));
									recordCount++;
								} while (kindCursor.moveToNext());
							}
							kindCursor.close();
							java.util.List<Integer>listIcon = new ArrayList<Integer>();
							java.util.List<String>listText = new ArrayList<String>();
							// Icons come from kindIds (no placeholder) and text from kindNames
							// starting at index 1, giving one icon and one label per table row.
							for (String str : kindIds) {
								listIcon.add(AppUtils.getDrawableId(OutView.this, str));
							}
							for (int i=1; i<kindNames.size(); i++) {
								listText.add(kindNames.get(i));
							}
							kindAdapter = new ChoiceAdapter(OutView.this, listText, listIcon);
							kindSpinner.setAdapter(kindAdapter);
					        kindSpinner.setSelection(recordCount-1);
			            }
			        }
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int whichButton) {
			        	kindSpinner.restoreSelection();
			            // Canceled.
			        }
			    }).show();			    			    
			}
			else {
				// Placeholders are added here and again inside loadSubKinds, which clears the
				// lists and refills them from kinds_table.
				subKindNames.clear();
				subKindIds.clear();
				subKindNames.add(getResources().getString(R.string.out_new_skind));
				subKindIds.add(-1);
				//load small_kind
				int selindex = kindSpinner.getSelectedItemPosition();
				loadSubKinds(selindex);
				
				int nextP = selindex+1;
				// nextP >= 1 means a real kind is selected. The adapter counts only real
				// sub-kinds, so the dropdown opens by itself only with the setting on, three or
				// more sub-kinds, and not on the first selection.
				if (AppConfig.autoOpenSubKind && nextP >=1 && subKindAdapter.getCount()>=3){
					if (!firstSelection)
						subKindSpinner.performClick();
				}  
				firstSelection=false;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	/**
	 * Handles the sub-kind add-new choice (position -1), only while a kind is selected: the new
	 * sub-kind is tied to the selected kind's row id, the list is reloaded for that kind and the
	 * last entry is selected.
	 */
	private AdapterView.OnItemSelectedListener subKindSelectListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == -1) {	
				int selindex = kindSpinner.getSelectedItemPosition();
				if (selindex>=0){
					//add new
					if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);}
					LayoutInflater dlg_inflater = LayoutInflater.from(OutView.this);
					View input = dlg_inflater.inflate(R.layout.datainput, null);
					final EditText kindInput =  (EditText) input.findViewById(R.id.input);
					
					new AlertDialog.Builder(OutView.this)
				    .setTitle(getString(R.string.out_new_skind))
				    .setView(input)
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            if (AppUtils.isEmpty(kindInput.getText().toString())) {
				            	DialogUtilis.showAlert(OutView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
				            	subKindSpinner.restoreSelection();
				            }
				            else {
				                String value = kindInput.getText().toString();
				                // Spinner position + 1 skips the placeholder in kindRowIds to
				                // reach the parent kind's row id.
				                dbHelper.addSubKind(kindRowIds.get(kindSpinner.getSelectedItemPosition()+1), value);		                 
				                
								loadSubKinds(kindSpinner.getSelectedItemPosition());
								subKindSpinner.setSelection(subKindSpinner.getCount()-1);								
				                
				            }
				        }
				    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int whichButton) {
				        	subKindSpinner.restoreSelection();
				            // Canceled.
				        }
				    }).show();			    			    			
				}
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/**
	 * Handles the account add-new choice: the dialog asks for name, rate, starting amount and one
	 * of four account types, then stores the account and rebuilds every account list and the
	 * adapter.
	 */
	private AdapterView.OnItemSelectedListener accountSelectListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == -1) { //add new
				if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);}
				LayoutInflater dlg_inflater = LayoutInflater.from(OutView.this);
				View input = dlg_inflater.inflate(R.layout.accinput, null);
				final EditText accInput1 =  (EditText) input.findViewById(R.id.a_input1);
				final EditText accInput2 =  (EditText) input.findViewById(R.id.a_input2);
				final EditText accInput3 =  (EditText) input.findViewById(R.id.a_input3);

				// Four type labels; the stored type is the chosen position + 1, so 1 to 4.
				String items[] = { 
						getResources().getString(R.string.account_type1),
						getResources().getString(R.string.account_type2),
						getResources().getString(R.string.account_type3),
						getResources().getString(R.string.account_type4)
						};
				Spinner spinnerAcc = (Spinner) input.findViewById(R.id.a_type);
				
				accountLabelAdapter = new ArrayAdapter<String>(OutView.this, android.R.layout.simple_spinner_item, items);
				accountLabelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerAcc.setAdapter(accountLabelAdapter);

				new AlertDialog.Builder(OutView.this)
			    .setTitle(getString(R.string.acc_add))
			    .setView(input)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int whichButton) {
			            // Only the name is required; rate and amount are passed on exactly as
			            // typed.
			            if (AppUtils.isEmpty(accInput1.getText().toString())) {
			            	DialogUtilis.showAlert(OutView.this, getString(R.string.alert_title), getString(R.string.out_account_hint));
			            	accountSpinner.restoreSelection();
			            }
			            else {
			                Integer recordCount = 0;
			                String title = accInput1.getText().toString();
			                String rate  = accInput2.getText().toString();
			                String money = accInput3.getText().toString();
			                String type  = Integer.toString(spinnerAcc.getSelectedItemPosition()+1);
			                // New accounts get sort value "0" before the list is reloaded by
			                // accsort descending.
			                String accsort = "0";
			                dbHelper.addAccount(title, rate, money, type, accsort);
			                SQLiteDatabase db = dbHelper.getDatabase();
							// Same query and ordering as onCreate, saveRecord and reloadAccounts,
							// so a position means the same account wherever the lists are rebuilt.
							accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);

							accountNames.clear();
							accountIds.clear();
							accountBalances.clear();
							accountCodes.clear();
							accountRates.clear();
							accountNames.add(getResources().getString(R.string.out_new_account));
							accountIds.add(-1);
							accountBalances.add(AppConfig.toFloat("-1"));
							if (accountCursor.moveToFirst()) {
								do {
									// Label is the name, then "(rate:1)," when showRate is on,
									// then two spaces, the currency symbol and the formatted
									// balance unless hideBalance is on; e.g. name Cash with rate 1
									// reads "Cash(1:1)," followed by the balance.
									String rateAndBalance = "";
									String ss = "";
									if (AppConfig.showRate)
										rateAndBalance ="("+accountCursor.getString(2)+":1),";
									if (!AppConfig.hideBalance)
										ss = "  " + AppConfig.currencySymbol +AppConfig.formatNumber("", accountCursor.getFloat(4));
									accountNames.add(accountCursor.getString(1)+rateAndBalance+ss);
									accountIds.add(accountCursor.getInt(0));
									accountBalances.add((Float)accountCursor.getFloat(4));
									accountRates.add(accountCursor.getString(2));
									// Column 6 is the icon code; an empty value or "0" falls back
									// to m1.
									if (AppUtils.isEmpty(accountCursor.getString(6)) || accountCursor.getString(6).equalsIgnoreCase("0"))
										accountCodes.add("m1");
									else
										accountCodes.add(accountCursor.getString(6));
									recordCount++;
								} while (accountCursor.moveToNext());
							}
							accountCursor.close();
							db.close();

							java.util.List<Integer>listIcon = new ArrayList<Integer>();
							java.util.List<String>listText = new ArrayList<String>();
							for (String str : accountCodes) {
								listIcon.add(AppUtils.getDrawableId(OutView.this, str));
							}
							for (int i=1; i<accountNames.size(); i++) {
								listText.add(accountNames.get(i));
							}
													
							accountAdapter = new ChoiceAdapter(OutView.this, listText, listIcon);
							accountSpinner.setAdapter(accountAdapter);							
					        // Selects the last account counted, e.g. position 2 when the table has
					        // three accounts.
					        accountSpinner.setSelection(recordCount-1); 
			            }
			        }
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int whichButton) {
			        	accountSpinner.restoreSelection();
			            // Canceled.
			        }
			    }).show();			    			    			
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/**
	 * Handles the item add-new choice: the name is stored, item_table is reloaded by rev1
	 * descending and the last row is selected.
	 */
	private AdapterView.OnItemSelectedListener itemSelectListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == -1) {
				//add new
				if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);}
				LayoutInflater dlg_inflater = LayoutInflater.from(OutView.this);
				View input = dlg_inflater.inflate(R.layout.datainput, null);
				final EditText kindInput =  (EditText) input.findViewById(R.id.input);
				
				new AlertDialog.Builder(OutView.this)
			    .setTitle(getString(R.string.out_new_item))
			    .setView(input)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int whichButton) {
			            if (AppUtils.isEmpty(kindInput.getText().toString())) {
			            	DialogUtilis.showAlert(OutView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
			            	itemSpinner.restoreSelection();
			            }
			            else {
			                String value = kindInput.getText().toString();
			                Integer recordCount = 0;
			                dbHelper.addItem(value);
			                SQLiteDatabase db = dbHelper.getDatabase();
							itemCursor = db.rawQuery("select * from item_table order by rev1 desc", null);
			                
							itemNames.clear();
							itemIds.clear();
							itemNames.add(getResources().getString(R.string.out_new_item));
							itemIds.add(-1);
							if (itemCursor.moveToFirst()) {
								do {
									itemNames.add(itemCursor.getString(1));
									itemIds.add(itemCursor.getInt(0));
									recordCount++;
								} while (itemCursor.moveToNext());
							}
							itemCursor.close();
							
							java.util.List<Integer>listIcon = new ArrayList<Integer>();
							java.util.List<String>listText = new ArrayList<String>();
							// Loop starts at 1 to skip the placeholder; every row gets the same
							// "item" icon.
							for (int i=1; i<itemNames.size(); i++) {
								listText.add(itemNames.get(i));
								listIcon.add(AppUtils.getDrawableId(OutView.this, "item"));
							}
							itemAdapter = new ChoiceAdapter(OutView.this, listText, listIcon);
							itemSpinner.setAdapter(itemAdapter);							
					        itemSpinner.setSelection(recordCount-1);				                
			            }
			        }
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int whichButton) {
			        	itemSpinner.restoreSelection();
			            // Canceled.
			        }
			    }).show();			    			    			
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/**
	 * The calculator popup receives the shared resultIntent through a static field before it opens
	 * for the tapped money field.
	 */
	private View.OnClickListener moneyClickListener = new View.OnClickListener(){
		public void onClick(View v) { 
			if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);}
			CalculatorPopup.resultIntent = resultIntent;
			CalculatorPopup.showCalculatorFor(OutView.this, (EditText)v);
		} 
	};
	
	/**
	 * Opens a date picker seeded with the stored year, month and day; confirming stores the new
	 * values and rebuilds the text as year/MM/dd, adding one to the zero-based month.
	 */
	private View.OnClickListener dateClickListener = new View.OnClickListener(){
		public void onClick(View v) { 
			if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);} 
            new DatePickerDialog(OutView.this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
						public void onDateSet(DatePicker view, int selectYear, int selectMonthOfYear, int selectDayOfMonth) {
                           year = selectYear;
                           month = selectMonthOfYear;
                           dayOfMonth = selectDayOfMonth;

              			   dateEdit.setText(new StringBuilder().append(year).append("/")             
                      			  .append(padTwoDigits(month + 1)).append("/")
    							  .append(padTwoDigits(dayOfMonth)));   
                        }
                    }, year, month, dayOfMonth).show();
   		}
	} ;
	
	/**
	 * Scrolls by a large amount so the form reaches its bottom whenever the remark or invoice
	 * field gains or loses focus; ScrollView limits the offset to its content height.
	 */
	private View.OnFocusChangeListener focusScrollListener =  new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {   
			scrollView.scrollBy(0, 10000);
		} };

	private View.OnClickListener clickScrollListener =  new View.OnClickListener() {
		public void onClick(View v) {
			scrollView.scrollBy(0, 10000);};
	};
	
	/**
	 * Starts speech recognition; onActivityResult handles the answer under request 1234 and
	 * appends the chosen phrase to the remark.
	 */
	private  View.OnClickListener voiceClickListener =  new View.OnClickListener() {
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);} 
			startVoiceInput();
		}
	};
	
	/**
	 * Opens CashMap, passing the current coordinates when known, and waits for request 10005,
	 * which replaces latLng and the address.
	 */
	private View.OnClickListener mapClickListener =  new View.OnClickListener() {
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);} 
			Intent i = new Intent();
			i.setClass(OutView.this, CashMap.class);
			if (latLng!=null) {
				i.putExtra("Bundle_GPS_Lat", latLng.latitude);
				i.putExtra("Bundle_GPS_Lon", latLng.longitude);
			}
			startActivityForResult(i, 10005);         
		}
	}; 

	/**
	 * Cancel stops location updates when GPS is on and returns RESULT_CANCELED. Both save buttons
	 * go through saveOrCheck, which passes the view on so saveRecord can tell them apart.
	 */
	private View.OnClickListener actionClickListener =  new View.OnClickListener() {
		public void onClick(View v) {
			AppConfig.clickFeedback(OutView.this);
			if (v ==cancelButton) {
				if (AppConfig.gpsEnabled && locationManager!=null)
					locationManager.removeUpdates(locationListener);
				setResult(RESULT_CANCELED, resultIntent);
				finish();
			}
			else if (v == saveButton || v == saveNewButton) {
				saveOrCheck(v);
			}
		}
	};

	/**
	 * Long press offers viewing or removing the photo. Removing only clears photoPath and restores
	 * the placeholder image; the file on storage is left alone.
	 */
	private View.OnLongClickListener photoLongClickListener =  new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			java.util.List<String> stringList = new ArrayList<String>();
			stringList.add(getResources().getString(R.string.main_menu9_1));
			stringList.add(getResources().getString(R.string.main_menu9_2));
			
			final CharSequence[] items = (CharSequence[])stringList.toArray(new String[stringList.size()]);			   
			AlertDialog.Builder d = new AlertDialog.Builder(OutView.this);
			d.setSingleChoiceItems(items, 0,
               new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int item) {
					   dialog.cancel();
		               if (item==0) {//VIEW
		            	   // An empty path means there is no photo to show, so only the error
		            	   // message appears.
		            	   if (photoPath.equalsIgnoreCase(""))
			            		AppConfig.showMessage(OutView.this, getResources().getString(R.string.photoerror), false);
		            	   else
		            	   try{
		                       Intent intent_t = new Intent();
		                       intent_t.setType("image/*");
		                       intent_t.setAction(Intent.ACTION_VIEW);
		                       // The photo goes to a viewer as a file URI; any exception while
		                       // starting it shows the same photo error.
		                       Uri intent_uri = Uri.fromFile(new File(photoPath));
		                       intent_t.setDataAndType(intent_uri, "image/*");
		                       startActivityForResult(intent_t,8000);
		            	   }catch(Exception ex){
		            		   AppConfig.showMessage(OutView.this, getResources().getString(R.string.photoerror), false);
		            	   }
		               }
		               if (item==1) {//DEL                                  
		            	   photoPath = "";
		                   photoView.setImageResource(R.drawable.coolpix);
		               }
		           }
		       });
				
			d.setTitle(getResources().getString(R.string.main_menu9_title));
			d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = d.create();				
			alert.show();

			return true;
		}};

	
	/**
	 * Camera writes valneria_<millis>.jpg under the valneria folder, and the crop target is the same
	 * base name with _catch.jpg. Album only prepares the crop target, since the source path comes
	 * back with the result.
	 */
	private View.OnClickListener photoClickListener =  new View.OnClickListener() {
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);}
			java.util.List<String> stringList = new ArrayList<String>();
			stringList.add(getResources().getString(R.string.menu_camera));
			stringList.add(getResources().getString(R.string.menu_album));
			
			final CharSequence[] items = (CharSequence[])stringList.toArray(new String[stringList.size()]);			   
			AlertDialog.Builder d = new AlertDialog.Builder(OutView.this);
			d.setSingleChoiceItems(items, 0,
               new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int item) {
					   dialog.cancel();
		               // Camera branch: prepares a timestamped file name pair, remembers both
		               // paths, then opens the camera on the .jpg path.
		               if (item==0) {//CAMERA
		            	   Intent intent;
		            	   intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            	   // The millisecond timestamp keeps each capture's file names distinct.
		            	   String baseFile = Environment.getExternalStorageDirectory()+"/valneria/valneria_"+ String.valueOf(System.currentTimeMillis());	 
		            	   String photofileSB=baseFile+"_catch.jpg";
		            	   String cameraFile = baseFile+".jpg";
		            	   File dir = new File(Environment.getExternalStorageDirectory()+"/valneria");
		            		// mkdir makes the folder when it is missing and does nothing when it
		            		// already exists.
		            		dir.mkdir();
		            	   File catchPhotoFile = new File(cameraFile);
		            	   // photoUri and cameraPhotoPath both point at the .jpg the camera
		            	   // writes; request 11 later crops from cameraPhotoPath into
		            	   // cropPhotoPath.
		            	   photoUri = Uri.fromFile(catchPhotoFile);
		            	   cameraPhotoPath = catchPhotoFile.getPath();
		            	   cropPhotoPath = photofileSB;
		            	   ImageUtils.openCamera(OutView.this, cameraPhotoPath);
		               }
		               else if (item==1) {//GALLERY
		              	   String baseFile = Environment.getExternalStorageDirectory()+"/valneria/valneria_"+ String.valueOf(System.currentTimeMillis());	 
		            	   // Only the crop target is set here; the source path is read from the
		            	   // album result under request 12.
		            	   cropPhotoPath=baseFile+"_catch.jpg";	            			
		            	   ImageUtils.openAlbum(OutView.this);
		               }
		           }
		       });
				
			AlertDialog alert = d.create();				
			alert.show();			
		}};
		
	/**
	 * Starts a QR code scan; onActivityResult parses the scanner's answer first and hands its text
	 * to handleInvoiceCode.
	 */
	private View.OnClickListener invoiceClickListener = new View.OnClickListener() { 
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {
				Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
				vibrator.vibrate(AppConfig.vibrateDuration);
			}
    		AnalyticsHelper.trackScreen(OutView.this, "/OutView_QRCode");
    		AppConfig.showMessage(OutView.this, getResources().getString(R.string.scanhint), true);
	    	
	    	com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(OutView.this);
            integrator.initiateScan(com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES);
    	}

	};
	
	/**
	 * The separate photo button skips the camera or album choice and opens the album directly.
	 */
	private View.OnClickListener cameraButtonListener = new View.OnClickListener() { 
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {
				Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
				vibrator.vibrate(AppConfig.vibrateDuration);
			}
			ImageUtils.openAlbum(OutView.this); 
		   }

	};
	
	/**
	 * Opens the icon grid for a new kind. The icon views are looked up again each time the grid
	 * opens, and iconSelectListener compares the tapped view with them by identity to set kindCode
	 * and the preview image before closing the grid.
	 */
	private View.OnClickListener kindIconClickListener = new View.OnClickListener() {
		private ImageView kindIcon1, kindIcon2, kindIcon3, kindIcon4, kindIcon5, kindIcon6, kindIcon7, kindIcon8, kindIcon9, kindIcon10;
		private ImageView kindIcon11, kindIcon12, kindIcon13, kindIcon14, kindIcon15, kindIcon16, kindIcon17, kindIcon18, kindIcon19;
		private ImageView kindIcon99, kindIcon101, kindIcon102, kindIcon103, kindIcon104, kindIcon105, kindIcon106, kindIcon107, kindIcon108, kindIcon109;
		private ImageView kindIcon110, kindIcon111, kindIcon112, kindIcon113, kindIcon114, kindIcon115, kindIcon116, kindIcon117, kindIcon118, kindIcon119, kindIcon120;
		
		private Dialog iconDialog;
		private AlertDialog.Builder dialogBuilder;
		private View.OnClickListener iconSelectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppConfig.vibrateEnabled) {
					Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
					vibrator.vibrate(AppConfig.vibrateDuration);
				}
				if (v == kindIcon1) {kindCode="k1";kindIconView.setImageResource(R.drawable.k1);}
				if (v == kindIcon2) {kindCode="k2";kindIconView.setImageResource(R.drawable.k2);}
				if (v == kindIcon3) {kindCode="k3";kindIconView.setImageResource(R.drawable.k3);}
				if (v == kindIcon4) {kindCode="k4";kindIconView.setImageResource(R.drawable.k4);}
				if (v == kindIcon5) {kindCode="k5";kindIconView.setImageResource(R.drawable.k5);}
				if (v == kindIcon6) {kindCode="k6";kindIconView.setImageResource(R.drawable.k6);}
				if (v == kindIcon7) {kindCode="k7";kindIconView.setImageResource(R.drawable.k7);}
				if (v == kindIcon8) {kindCode="k8";kindIconView.setImageResource(R.drawable.k8);}
				if (v == kindIcon9) {kindCode="k9";kindIconView.setImageResource(R.drawable.k9);}
				if (v == kindIcon10) {kindCode="k10";kindIconView.setImageResource(R.drawable.k10);}
				if (v == kindIcon11) {kindCode="k11";kindIconView.setImageResource(R.drawable.k11);}
				if (v == kindIcon12) {kindCode="k12";kindIconView.setImageResource(R.drawable.k12);}
				if (v == kindIcon13) {kindCode="k13";kindIconView.setImageResource(R.drawable.k13);}
				if (v == kindIcon14) {kindCode="k14";kindIconView.setImageResource(R.drawable.k14);}
				if (v == kindIcon15) {kindCode="k15";kindIconView.setImageResource(R.drawable.k15);}
				if (v == kindIcon16) {kindCode="k99";kindIconView.setImageResource(R.drawable.k99);}
				if (v == kindIcon17) {kindCode="k17";kindIconView.setImageResource(R.drawable.k17);}
				if (v == kindIcon18) {kindCode="k18";kindIconView.setImageResource(R.drawable.k18);}
				if (v == kindIcon19) {kindCode="k19";kindIconView.setImageResource(R.drawable.k19);}
				if (v == kindIcon99) {kindCode="k99";kindIconView.setImageResource(R.drawable.k99);}
				if (v == kindIcon101) {kindCode="k101";kindIconView.setImageResource(R.drawable.k101);}
				if (v == kindIcon102) {kindCode="k102";kindIconView.setImageResource(R.drawable.k102);}
				if (v == kindIcon103) {kindCode="k103";kindIconView.setImageResource(R.drawable.k103);}
				if (v == kindIcon104) {kindCode="k104";kindIconView.setImageResource(R.drawable.k104);}
				if (v == kindIcon105) {kindCode="k105";kindIconView.setImageResource(R.drawable.k105);}
				if (v == kindIcon106) {kindCode="k106";kindIconView.setImageResource(R.drawable.k106);}
				if (v == kindIcon107) {kindCode="k107";kindIconView.setImageResource(R.drawable.k107);}
				if (v == kindIcon108) {kindCode="k108";kindIconView.setImageResource(R.drawable.k108);}
				if (v == kindIcon109) {kindCode="k109";kindIconView.setImageResource(R.drawable.k109);}
				if (v == kindIcon110) {kindCode="k110";kindIconView.setImageResource(R.drawable.k110);}
				if (v == kindIcon111) {kindCode="k111";kindIconView.setImageResource(R.drawable.k111);}
				if (v == kindIcon112) {kindCode="k112";kindIconView.setImageResource(R.drawable.k112);}
				if (v == kindIcon113) {kindCode="k113";kindIconView.setImageResource(R.drawable.k113);}
				if (v == kindIcon114) {kindCode="k114";kindIconView.setImageResource(R.drawable.k114);}
				if (v == kindIcon115) {kindCode="k115";kindIconView.setImageResource(R.drawable.k115);}
				if (v == kindIcon116) {kindCode="k116";kindIconView.setImageResource(R.drawable.k116);}
				if (v == kindIcon117) {kindCode="k117";kindIconView.setImageResource(R.drawable.k117);}
				if (v == kindIcon118) {kindCode="k118";kindIconView.setImageResource(R.drawable.k118);}
				if (v == kindIcon119) {kindCode="k119";kindIconView.setImageResource(R.drawable.k119);}
				if (v == kindIcon120) {kindCode="k120";kindIconView.setImageResource(R.drawable.k120);}
				// Dismissing after the comparisons closes the grid whichever wired icon was
				// tapped.
				iconDialog.dismiss();
			}
		};
		
		@Override
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);vibrator.vibrate(AppConfig.vibrateDuration);}
			LayoutInflater dlg_inflater = LayoutInflater.from(OutView.this);
			// A new view is inflated for every opening, so the fields above always refer to the
			// views of the grid now on screen.
			View input = dlg_inflater.inflate(R.layout.kindicon, null);
			
			kindIcon1 = (ImageView) input.findViewById(R.id.preIcon_kind1);
			kindIcon2 = (ImageView) input.findViewById(R.id.preIcon_kind2);
			kindIcon3 = (ImageView) input.findViewById(R.id.preIcon_kind3);
			kindIcon4 = (ImageView) input.findViewById(R.id.preIcon_kind4);
			kindIcon5 = (ImageView) input.findViewById(R.id.preIcon_kind5);
			kindIcon6 = (ImageView) input.findViewById(R.id.preIcon_kind6);
			kindIcon7 = (ImageView) input.findViewById(R.id.preIcon_kind7);
			kindIcon8 = (ImageView) input.findViewById(R.id.preIcon_kind8);
			kindIcon9 = (ImageView) input.findViewById(R.id.preIcon_kind9);
			kindIcon10 = (ImageView) input.findViewById(R.id.preIcon_kind10);
			kindIcon11 = (ImageView) input.findViewById(R.id.preIcon_kind11);
			kindIcon12 = (ImageView) input.findViewById(R.id.preIcon_kind12);
			kindIcon13 = (ImageView) input.findViewById(R.id.preIcon_kind13);
			kindIcon14 = (ImageView) input.findViewById(R.id.preIcon_kind14);
			kindIcon15 = (ImageView) input.findViewById(R.id.preIcon_kind15);
			kindIcon16 = (ImageView) input.findViewById(R.id.preIcon_kind16);
			kindIcon17 = (ImageView) input.findViewById(R.id.preIcon_kind17);
			kindIcon18 = (ImageView) input.findViewById(R.id.preIcon_kind18);
			kindIcon19 = (ImageView) input.findViewById(R.id.preIcon_kind19);

			kindIcon99 = (ImageView) input.findViewById(R.id.preIcon_kind99);

			kindIcon101 = (ImageView) input.findViewById(R.id.preIcon_kind101);
			kindIcon102 = (ImageView) input.findViewById(R.id.preIcon_kind102);
			kindIcon103 = (ImageView) input.findViewById(R.id.preIcon_kind103);
			kindIcon104 = (ImageView) input.findViewById(R.id.preIcon_kind104);
			kindIcon105 = (ImageView) input.findViewById(R.id.preIcon_kind105);
			
			kindIcon106 = (ImageView) input.findViewById(R.id.preIcon_kind106);
			kindIcon107 = (ImageView) input.findViewById(R.id.preIcon_kind107);
			kindIcon108 = (ImageView) input.findViewById(R.id.preIcon_kind108);
			kindIcon109 = (ImageView) input.findViewById(R.id.preIcon_kind109);
			kindIcon110 = (ImageView) input.findViewById(R.id.preIcon_kind110);
			
			kindIcon111 = (ImageView) input.findViewById(R.id.preIcon_kind111);
			kindIcon112 = (ImageView) input.findViewById(R.id.preIcon_kind112);
			kindIcon113 = (ImageView) input.findViewById(R.id.preIcon_kind113);
			kindIcon114 = (ImageView) input.findViewById(R.id.preIcon_kind114);
			kindIcon115 = (ImageView) input.findViewById(R.id.preIcon_kind115);
			
			kindIcon116 = (ImageView) input.findViewById(R.id.preIcon_kind116);
			kindIcon117 = (ImageView) input.findViewById(R.id.preIcon_kind117);
			kindIcon118 = (ImageView) input.findViewById(R.id.preIcon_kind118);
			kindIcon119 = (ImageView) input.findViewById(R.id.preIcon_kind119);
			kindIcon120 = (ImageView) input.findViewById(R.id.preIcon_kind120);
			
			kindIcon1.setOnClickListener(iconSelectListener);
			kindIcon2.setOnClickListener(iconSelectListener);
			kindIcon3.setOnClickListener(iconSelectListener);
			kindIcon4.setOnClickListener(iconSelectListener);
			kindIcon5.setOnClickListener(iconSelectListener);
			kindIcon6.setOnClickListener(iconSelectListener);
			kindIcon7.setOnClickListener(iconSelectListener);
			kindIcon8.setOnClickListener(iconSelectListener);
			kindIcon9.setOnClickListener(iconSelectListener);
			kindIcon10.setOnClickListener(iconSelectListener);
			kindIcon11.setOnClickListener(iconSelectListener);
			kindIcon12.setOnClickListener(iconSelectListener);
			kindIcon13.setOnClickListener(iconSelectListener);
			kindIcon14.setOnClickListener(iconSelectListener);
			kindIcon15.setOnClickListener(iconSelectListener);
			kindIcon16.setOnClickListener(iconSelectListener);
			kindIcon17.setOnClickListener(iconSelectListener);
			kindIcon18.setOnClickListener(iconSelectListener);
			kindIcon19.setOnClickListener(iconSelectListener);
			kindIcon99.setOnClickListener(iconSelectListener);
			kindIcon101.setOnClickListener(iconSelectListener);
			kindIcon102.setOnClickListener(iconSelectListener);
			kindIcon103.setOnClickListener(iconSelectListener);
			kindIcon104.setOnClickListener(iconSelectListener);
			kindIcon105.setOnClickListener(iconSelectListener);
			
			kindIcon106.setOnClickListener(iconSelectListener);
			kindIcon107.setOnClickListener(iconSelectListener);
			kindIcon108.setOnClickListener(iconSelectListener);
			kindIcon109.setOnClickListener(iconSelectListener);
			kindIcon110.setOnClickListener(iconSelectListener);
			kindIcon111.setOnClickListener(iconSelectListener);
			kindIcon112.setOnClickListener(iconSelectListener);
			kindIcon113.setOnClickListener(iconSelectListener);
			kindIcon114.setOnClickListener(iconSelectListener);
			kindIcon115.setOnClickListener(iconSelectListener);
			kindIcon116.setOnClickListener(iconSelectListener);
			kindIcon117.setOnClickListener(iconSelectListener);
			kindIcon118.setOnClickListener(iconSelectListener);
			kindIcon119.setOnClickListener(iconSelectListener);
			kindIcon120.setOnClickListener(iconSelectListener);
			
            ThemeLib mTheme = new ThemeLib(OutView.this);
            RelativeLayout topLayout =(RelativeLayout)input.findViewById(R.id.top);
            // The grid's header takes the theme's dialog-header background, the same resource
            // applyTheme gives the spinners.
            topLayout.setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.DlgTopBG));

            dialogBuilder = new AlertDialog.Builder(OutView.this);
			// A plain Dialog with the NewDialog style shows the grid without a title, on a
			// transparent window background, with the screen behind it dimmed by 0.7.
			iconDialog = new Dialog(OutView.this, R.style.NewDialog);		

			iconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    						        
			iconDialog.getWindow().setBackgroundDrawable( new ColorDrawable(android.graphics.Color.TRANSPARENT));
			
			iconDialog.setContentView(input);		
			iconDialog.getWindow().getAttributes().dimAmount=0.7f;
			iconDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			iconDialog.show();
		}
	};
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the form in a fixed order: read extras, fill lists from the database, attach
		// adapters and listeners, load an edited record if any, then apply extras, start location
		// tracking and apply the theme.
		super.onCreate(savedInstanceState);
		
		// Any failure to drop the title bar is only logged and the form still opens.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		AppConfig.packageName = getPackageName().toString();	
		einvoiceJson = "";
		// currentGeoPoint is static, so without this reset a point tracked by an earlier form
		// would be saved with this one through saveRecord's fallback.
		currentGeoPoint = null;
		AnalyticsHelper.trackScreen(this, "/OutView");
		AppConfig.initActivity(this, AppConfig.fullScreen);
		setContentView(R.layout.outview);
		setTitle(getResources().getString(R.string.app_name) +"-"+ getResources().getString(R.string.out_title));

		resultIntent = getIntent();
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		// boot takes keyQuick from the extras; a value of 1 opens the calculator for a new record.
		int boot = 0;
		if (resultIntent.getExtras() != null) {
			extras = resultIntent.getExtras();
			mode = extras.getString("mode"); // 有值時為更新模式
			modeId = extras.getString("modeid");
			exDate = extras.getString("exdate");
			exMoney = extras.getString("exmoney");
			boot = extras.getInt("keyQuick");
			showWidgetOnExit = false;
		}
		
        // Today's date fills the date field and seeds the date picker.
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        
        dateEdit = (EditText) findViewById(R.id.oDate);
  		dateEdit.setText(new StringBuilder().append(year).append("/")
  			.append(padTwoDigits(month + 1)).append("/") // month + 1
  			.append(padTwoDigits(dayOfMonth)));			
  		dateEdit.setOnClickListener(dateClickListener);
  		
		moneyEdit = (EditText) findViewById(R.id.oMoney);
		moneyEdit.setOnClickListener(moneyClickListener);
		
		photoView = (ImageView) findViewById(R.id.outPhoto);
		photoView.setOnClickListener(photoClickListener);
		photoView.setOnLongClickListener(photoLongClickListener);

		photoButton  = (Button) findViewById(R.id.btnPhoto);
		photoButton.setOnClickListener(cameraButtonListener);

		invoiceButton = (Button) findViewById(R.id.btnInvoice);
		invoiceButton.setOnClickListener(invoiceClickListener);
		
		kindSpinner = (CWSpinner) findViewById(R.id.oKind);
		subKindSpinner = (CWSpinner) findViewById(R.id.oKind_small);
		accountSpinner = (CWSpinner) findViewById(R.id.oAccount);
		itemSpinner = (CWSpinner) findViewById(R.id.oItem);
		
		kindSpinner.setDialogText(getString(R.string.out_in_dlg_title1), getString(R.string.out_in_dlg_add1));
		subKindSpinner.setDialogText(getString(R.string.out_in_dlg_title2), getString(R.string.out_in_dlg_add2));
		accountSpinner.setDialogText(getString(R.string.out_in_dlg_title3), getString(R.string.out_in_dlg_add3));
		itemSpinner.setDialogText(getString(R.string.out_in_dlg_title4), getString(R.string.out_in_dlg_add4));
		
		locationView  = (TextView) findViewById(R.id.txtLocation);
		
		/************* DB-Cursor *************/		
		kindNames.add(getResources().getString(R.string.out_new_kind));
		// Each list gets its add-new placeholder before the table rows, which is why adapters and
		// lookups shift by one.
		subKindNames.add(getResources().getString(R.string.out_new_skind));
		accountNames.add(getResources().getString(R.string.out_new_account));
		
		itemNames.add(getResources().getString(R.string.out_new_item));
		kindRowIds.add(-1);
		subKindIds.add(-1);
		accountIds.add(-1);
		itemIds.add(-1);
		accountBalances.add(AppConfig.toFloat("-1"));

		// Every read below opens a database through getDatabase and closes it once the cursor is
		// done.
		dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getDatabase();
		// 1. get Cursor
		kindCursor = db.rawQuery("select * from kind_table order by sort desc,_id", null);
		if (kindCursor.moveToFirst()) {
			do {
				kindIds.add(kindCursor.getString(4));
				kindNames.add(kindCursor.getString(1));
				kindRowIds.add(kindCursor.getInt(0));
			} while (kindCursor.moveToNext());
		}
		kindCursor.close();
		
		// Accounts ordered by accsort descending; column 0 is the id, 1 the name, 2 the rate, 4
		// the balance and 6 the icon code.
		accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
		if (accountCursor.moveToFirst()) {
			do {
				String rateAndBalance = "";
				String ss = "";
				if (AppConfig.showRate)
					rateAndBalance ="("+accountCursor.getString(2)+":1),";
				if (!AppConfig.hideBalance)
					ss = "  " +AppConfig.currencySymbol+ AppConfig.formatNumber("", accountCursor.getFloat(4));
				accountNames.add( accountCursor.getString(1)+rateAndBalance+ss);
				accountIds.add(accountCursor.getInt(0));
				accountBalances.add((Float)accountCursor.getFloat(4));
				accountRates.add(accountCursor.getString(2));
				if (AppUtils.isEmpty(accountCursor.getString(6)) || accountCursor.getString(6).equalsIgnoreCase("0"))
					accountCodes.add("m1");
				else
					accountCodes.add(accountCursor.getString(6));
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		db.close();

		SQLiteDatabase db2 = dbHelper.getDatabase();
		// Items ordered by rev1 descending; column 0 is the id and 1 the name.
		itemCursor = db2.rawQuery("select * from item_table order by rev1 desc", null);
		if (itemCursor.moveToFirst()) {
			do {
				itemNames.add(itemCursor.getString(1));
				itemIds.add(itemCursor.getInt(0));
			} while (itemCursor.moveToNext());
		}
		itemCursor.close();
		db2.close();
		
		/************* SpinnerAdapter *************/	                
        java.util.List<Integer>listIcon = new ArrayList<Integer>();
		java.util.List<String>listText = new ArrayList<String>();
		for (String str : kindIds) {
			listIcon.add(AppUtils.getDrawableId(OutView.this, str));
		}
		for (int i=1; i<kindNames.size(); i++) {
			listText.add(kindNames.get(i));
		}
				
		kindAdapter = new ChoiceAdapter(this, listText, listIcon);
		kindSpinner.setAdapter(kindAdapter);
		// The listener is attached before setSelection(0); firstSelection makes its first call
		// load that kind's sub-kinds without opening the sub-kind dropdown.
		firstSelection=true;
		kindSpinner.setOnItemSelectedListener(kindSelectListener);
        kindSpinner.setSelection(0);        
		
		//2
		java.util.List<Integer>listIcon2 = new ArrayList<Integer>();
		java.util.List<String>listText2 = new ArrayList<String>();
		for (String str : accountCodes) {
			listIcon2.add(AppUtils.getDrawableId(OutView.this, str));
			
		}
		for (int i=1; i<accountNames.size(); i++) {
			listText2.add(accountNames.get(i));
		}
						
		accountAdapter = new ChoiceAdapter(this, listText2, listIcon2);
		accountSpinner.setAdapter(accountAdapter);
		accountSpinner.setOnItemSelectedListener(accountSelectListener);
								
		//3
		java.util.List<String>listText3 = new ArrayList<String>();
		java.util.List<Integer>listIcon3 = new ArrayList<Integer>();
		for (int i=1; i<itemNames.size(); i++) {
			listText3.add(itemNames.get(i));
			listIcon3.add(AppUtils.getDrawableId(OutView.this, "item"));
		}
						
		itemAdapter = new ChoiceAdapter(this, listText3, listIcon3);
		itemSpinner.setAdapter(itemAdapter);
		itemSpinner.setOnItemSelectedListener(itemSelectListener);
		
		remarkEdit = (EditText) findViewById(R.id.oRemark);
		invoiceEdit = (EditText) findViewById(R.id.oInvoice);
		voiceButton = (LinearLayout) findViewById(R.id.btnVoice);
		mapButton = (LinearLayout) findViewById(R.id.btnMap);
		saveButton = (Button) findViewById(R.id.btnSave);
		saveNewButton = (Button) findViewById(R.id.btnSaveNew);
		cancelButton = (Button) findViewById(R.id.btnCancel);

		// Both fields scroll the form to its bottom on focus changes and on taps.
		remarkEdit.setOnFocusChangeListener(focusScrollListener); //移動到最底
		invoiceEdit.setOnFocusChangeListener(focusScrollListener); //移動到最底
		
		remarkEdit.setOnClickListener(clickScrollListener);
		invoiceEdit.setOnClickListener(clickScrollListener);
		
		voiceButton.setOnClickListener(voiceClickListener);
		saveButton.setOnClickListener(actionClickListener);
		cancelButton.setOnClickListener(actionClickListener);
		saveNewButton.setOnClickListener(actionClickListener);
		mapButton.setOnClickListener(mapClickListener);

		dbHelper.close();
		// Edit mode reads the record by _id and fills every field. Lookups use AppConfig.indexOf
		// on the id lists and subtract one to turn a list index into a spinner position; the
		// record's kind must be selected and its sub-kinds loaded before the sub-kind id can be
		// found.
		if (mode != null) {
			String selectQuery = "select * " + "FROM "+ "rec_table" + " " + "WHERE  " + "_id" + " =? ";
			String[] selectionArgs = { modeId };
	        SQLiteDatabase dbtemp = dbHelper.getDatabase();
			Cursor cursor = dbtemp.rawQuery(selectQuery, selectionArgs);
			if (cursor.moveToFirst()) {
				recordId = cursor.getString(0);

				captionView = (TextView) findViewById(R.id.oCaption);				
				captionView.setText(getResources().getString(R.string.out_modify));
				moneyEdit.setText(cursor.getString(1));
				dateEdit.setText(cursor.getString(2));
				
				// Example: kindRowIds [-1, 7, 3] with stored kind 3 gives index 2 and spinner
				// position 1.
				int planIndex = AppConfig.indexOf(kindRowIds, cursor.getInt(3));
				kindSpinner.selectItem(planIndex - 1, true);		
				loadSubKinds(kindSpinner.getSelectedItemPosition());							
				subKindSpinner.selectItem(AppConfig.indexOf(subKindIds, cursor.getInt(4)) - 1, true);
				accountSpinner.selectItem(AppConfig.indexOf(accountIds, cursor.getInt(5)) - 1, true);
				itemSpinner.selectItem(AppConfig.indexOf(itemIds, cursor.getInt(7)) - 1, true);
				
				
				remarkEdit.setText(cursor.getString(6));
				// Column 11 holds the invoice number and an optional second part after a comma;
				// only the first part goes into the field, the second waits in invoiceNo2 to be
				// written back on save.
				String backup1 = cursor.getString(11);
				if (!AppUtils.isEmpty(backup1)) {					// stored as "number,second part"
					String [] ss = backup1.split(",");
					if (ss.length>0)
						invoiceNo = ss[0];
					if (ss.length>1)
						invoiceNo2 = ss[1];
					invoiceEdit.setText(invoiceNo);				
				}
				oldAccountPosition  = cursor.getInt(5);
				// The old amount and account are kept so saveRecord can undo this record's effect
				// on the balance before applying the edited one.
				oldMoney = cursor.getFloat(1);
				photoPath = cursor.getString(10);				
				gpsText =  cursor.getString(13);
				addressText = cursor.getString(15);
				// Column 16 holds the stored e-invoice JSON, written back unchanged unless a new
				// scan replaces it.
				einvoiceJson = cursor.getString(16);				
				// A missing or "0" address with usable coordinates triggers a new lookup;
				// coordinates that are empty or "0,0" leave the location blank. With both present,
				// the saved address is shown and latLng is rebuilt from the text.
				if (AppUtils.isEmpty(addressText)||AppUtils.isEmpty(gpsText) || addressText.equalsIgnoreCase("0")) {
					if (AppUtils.isEmpty(gpsText)||gpsText.equalsIgnoreCase("0,0")) {
					} else {
						try {
							// Stored GPS text has the "lat , lon" form written by saveRecord;
							// spaces are removed before splitting, so "12.5 , 45.25" gives 12.5
							// and 45.25.
							String [] aa= gpsText.replaceAll(" ","").split(",");
							latLng = new LatLng(Double.valueOf(aa[0]),Double.valueOf(aa[1]));
							AddressLookup.lookup(latLng, new AddressLookup.AddressCallback() {
								@Override
								public void onAddress(boolean isSuccess, String address) {
									if (isSuccess) {
										addressText = address;
										locationView.setText(addressText);
									} else {
										locationView.setText(gpsText);
									}
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
							AppUtils.showToast(OutView.this, "GPS Error");
						}
					}
				} else {
					String [] aa= gpsText.replaceAll(" ","").split(",");
					latLng = new LatLng(Double.valueOf(aa[0]),Double.valueOf(aa[1]));
					locationView.setText(addressText);
				}
				
				// A null bitmap leaves the default image in place.
				Bitmap bmp = AppConfig.loadBitmap(photoPath);
				if (bmp!=null)
					photoView.setImageBitmap(bmp);
			}
			cursor.close();
			dbtemp.close();
            
			LinearLayout bottomLLayout = (LinearLayout) findViewById(R.id.bottom_line);
            bottomLLayout.setBackgroundResource(R.drawable.img_btn_bg2);
            // Edit mode has a single save path, so the save-and-new button is hidden and the
            // bottom bar background changes.
            saveNewButton.setVisibility(View.GONE);
		} else if (AppConfig.autoCalculator||boot==1) {
			CalculatorPopup.resultIntent = resultIntent;
			CalculatorPopup.showCalculatorFor(OutView.this, moneyEdit);
		} 
		// Extras win over today's date and over the values loaded from an edited record.
		if (exDate != null && !exDate.equalsIgnoreCase("")) {
			dateEdit.setText(exDate);
		}
		if (exMoney != null && !exMoney.equalsIgnoreCase("")) {
			moneyEdit.setText(exMoney);
		}

		
		// if gps is enabled ,then enable location updates
		if (AppConfig.gpsEnabled && AppUtils.isEmpty(gpsText)) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(locationManager!=null) {
				// Fills locationProvider, lastLocation and locationSource, which the branches
				// below read.
				startLocationUpdates();
				// A cached fix is shown at once and turns tracking on. Without a cached fix,
				// tracking is turned on when updates are requested.
				if (lastLocation != null) {
					// A cached fix is shown at once and its address looked up, before any live
					// update arrives.
					lastGeoPoint = toGeoPoint(lastLocation);
					currentGeoPoint = lastGeoPoint;
					tracking = true;
					double lat = currentGeoPoint.getLatitudeE6()/1e6;
					double lon = currentGeoPoint.getLongitudeE6()/1e6;
					setTitle(getResources().getString(R.string.out_caption)+" ("+locationSource+":"+Double.toString(lat)+" , "+Double.toString(lon)+")");
					
					latLng = new LatLng(lat, lon);
					AddressLookup.lookup(latLng, new AddressLookup.AddressCallback() {
						@Override
						public void onAddress(boolean isSuccess, String address) {
							if (isSuccess) {
								addressText = address;
								locationView.setText(addressText);
							} else {
								locationView.setText(Double.toString(lat)+" , "+Double.toString(lon));
							}
						}
					});

					// Updates come at least 2000 ms and 10 m apart.
					if (locationManager != null)
					locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
				}
				else {
					// A null provider means startLocationUpdates found GPS and network both off,
					// so an error message is shown instead of tracking.
					if (locationManager != null && locationProvider!=null) {
						tracking = true;
						locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
					}
					else 
						AppConfig.showMessage(OutView.this, getResources().getString(R.string.alert_gpserror), false);
				}
			} else {
				 AppUtils.showToast(OutView.this, getString(R.string.alert_gpserror));
			}		 
		}
		applyTheme();
	}//onCreate
	
	 @Override
	 public void onStart() {
		super.onStart();
		
		// A non-numeric amount is replaced by 0 each time the activity becomes visible.
		if (!MoneyUtils.isNumber(moneyEdit.getText().toString())) {
			moneyEdit.setText("0");
		}
		
			
	}
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		// Updates are removed whenever a manager was obtained, whichever way the activity is
		// closing.
		if (locationManager!=null)
			locationManager.removeUpdates(locationListener);
		if (showWidgetOnExit) {
			startService(new Intent(OutView.this, widget2.UpdateService.class));
		}
	}
	 
	/**
	 * Picks the update provider and a cached fix. With GPS and network providers both off,
	 * locationProvider becomes null and lastLocation is left unchanged. Otherwise the best enabled
	 * provider for low accuracy and low power is chosen, and the last GPS fix is tried before the
	 * last network fix, with locationSource naming which one was tried last.
	 */
	public void startLocationUpdates() {

		Criteria hdCriteria = new Criteria();
		hdCriteria.setAccuracy(Criteria.ACCURACY_LOW);
		hdCriteria.setAltitudeRequired(false);
		hdCriteria.setBearingRequired(false);
		hdCriteria.setCostAllowed(true);
		hdCriteria.setPowerRequirement(Criteria.POWER_LOW);

		boolean gps_enabled = false;
		boolean network_enabled = false;
		gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gps_enabled && !network_enabled) {
			locationProvider = null;
		} else{
			locationProvider = locationManager.getBestProvider(hdCriteria, true);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			locationSource = "GPS";
			if (lastLocation==null) {
				locationSource = "NET";
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} 
		}
	}
	
	/**
	 * Converts degrees to integer microdegrees, truncating toward zero: 12.3456789 becomes
	 * 12345678. Returns null for a null location or when anything throws.
	 */
	private GeoPoint toGeoPoint(Location location) {
		GeoPoint gp = null;
		try {
			if (location != null) {
				gp = new GeoPoint(
					(int) (location.getLatitude() * 1000000),
					(int) (location.getLongitude() * 1000000));
			}
		} catch (Exception ex) {
			gp = null;
			ex.printStackTrace();
		}
		return gp;
	}
	 
	/**
	 * Checks kind, sub-kind, account and item in that order and shows the hint for the first one
	 * without a selection; kind and sub-kind also need at least one real row besides the
	 * placeholder. After validateInput passes, an amount of "0" asks for confirmation and saves
	 * only on OK.
	 */
	private void saveOrCheck(final View v) {
		if (kindSpinner.getSelectedItemPosition() == -1 || kindRowIds.size() <= 1) {			
			AppConfig.showMessage(OutView.this, getResources().getString(R.string.in_hint2), false);
		} else if (subKindSpinner.getSelectedItemPosition() == -1 || subKindIds.size() <= 1) {
			AppConfig.showMessage(OutView.this, getResources().getString(R.string.in_hint3), false);
		} else if (accountSpinner.getSelectedItemPosition() == -1) {
			AppConfig.showMessage(OutView.this, getResources().getString(R.string.in_hint4), false);
		} else if (itemSpinner.getSelectedItemPosition() == -1) {
			AppConfig.showMessage(OutView.this, getResources().getString(R.string.in_hint5), false);
		} else {
			if (validateInput()) {
				// Only the exact text "0" asks first; other zero spellings such as "0.0" save
				// directly.
				if (moneyEdit.getText().toString().equalsIgnoreCase("0")) {
					DialogUtilis.showConfirm(OutView.this,  getString(
							R.string.alert_title), getString(R.string.msg_money_zero),
							new DialogUtilis.ConfirmCallback() {
								
								@Override
								public void onConfirm(boolean isOK) {
									if (isOK)
										saveRecord(v);
								}
							});
					
				} else {
					saveRecord(v);
				}
			}
		}
	}
	
	/**
	 * Turns each spinner position into a list index by adding one. An index past the end means the
	 * position does not fit the current list; an id below zero means the placeholder was picked.
	 * Example: account position -1 gives index 0, whose id is -1, so the add-account prompt is
	 * shown.
	 */
	private boolean validateInput() {
		int ka = kindSpinner.getSelectedItemPosition() + 1;
		int sk = subKindSpinner.getSelectedItemPosition() + 1;
		int acc = accountSpinner.getSelectedItemPosition() + 1;
		int ite = itemSpinner.getSelectedItemPosition() + 1;
		if (ka >= kindRowIds.size()) {
			AppConfig.showMessage(OutView.this, getString(R.string.plz_rechoice_kind), false);
			return false;
		} else if (sk >= subKindIds.size()) {
			AppConfig.showMessage(OutView.this, getString(R.string.plz_rechoice_subkind), false);
			return false;
		} else if (acc >= accountIds.size()) {
			AppConfig.showMessage(OutView.this, getString(R.string.plz_rechoice_account), false);
			return false;
		} else if (ite >= itemIds.size()) {
			AppConfig.showMessage(OutView.this, getString(R.string.plz_rechoice_item), false);
			return false;
		} else if (kindRowIds.get(ka) < 0) {
			AppConfig.showMessage(OutView.this, getString(R.string.plz_add_kind), false);
			return false;
		} else if (subKindIds.get(sk) < 0) {
			AppConfig.showMessage(OutView.this, getString(R.string.plz_add_subkind), false);
			return false;
		} else if (accountIds.get(acc) < 0) {
			AppConfig.showMessage(OutView.this, getString(R.string.plz_add_account), false);
			return false;
		} else if (itemIds.get(ite) < 0) {
			AppConfig.showMessage(OutView.this, getString(R.string.plz_add_item), false);
			return false;
		} else
			return true;
	}
	
	/**
	 * Copies the form into resultIntent, moves the amount between account balances, reloads the
	 * account lists, then reads the values back from the intent to insert or update the rec_table
	 * row. The balance is computed from accountBalances before those lists are cleared.
	 */
	private void saveRecord(final View v) {
		//update resultIntent
        resultIntent.putExtra("_ID", recordId);
		//Money---
		resultIntent.putExtra("Money", moneyEdit.getText().toString());
		//Date---
		resultIntent.putExtra("Date", dateEdit.getText().toString());
		//Kind
		resultIntent.putExtra("Kind", kindRowIds.get(kindSpinner.getSelectedItemPosition()+1));
		//Kinds
		resultIntent.putExtra("Kinds", subKindIds.get(subKindSpinner.getSelectedItemPosition()+1));
		//AccountDialog
		resultIntent.putExtra("AccountDialog", accountIds.get(accountSpinner.getSelectedItemPosition()+1));
		//Items
		resultIntent.putExtra("Item", itemIds.get(itemSpinner.getSelectedItemPosition()+1));
		//Rate
		resultIntent.putExtra("Rate", accountRates.get(accountSpinner.getSelectedItemPosition()));
		
		//Remark
		resultIntent.putExtra("Remark", remarkEdit.getText().toString());
		//photo
		resultIntent.putExtra("Photo", photoPath);
		//Invoice
		invoiceNo = invoiceEdit.getText().toString();
		// Recombines the number with invoiceNo2 as "number,second", the form onCreate splits; with
		// no second part the value ends in a comma.
		resultIntent.putExtra("Invoice",invoiceNo+","+invoiceNo2);
		//GPS
		
		if (AppConfig.gpsEnabled) {
			// Tracking stops once the record is saved; with GPS off the GPS extra is cleared first
			// and then refilled below from whatever coordinates are known.
			if(locationManager!=null)
				locationManager.removeUpdates(locationListener);
		} else 
			resultIntent.putExtra("GPS","");
		
		// Coordinate priority: latLng, then the last tracked point, else an empty string.
		if (latLng != null) {
			resultIntent.putExtra("GPS", Double.toString(latLng.latitude)+" , "+Double.toString(latLng.longitude));
		} else {
			if (currentGeoPoint != null) {
				double lat = currentGeoPoint.getLatitudeE6()/1e6;
				double lon = currentGeoPoint.getLongitudeE6()/1e6;
				resultIntent.putExtra("GPS", Double.toString(lat)+" , "+Double.toString(lon));
			} else {
				resultIntent.putExtra("GPS", "");
			}
		}
		
		/****** update acc_table *****/
		if (mode != null) {
			// Edit mode first gives the old amount back to the old account and writes that into
			// accountBalances, so if the same account is kept the new amount comes off the
			// restored balance. Example: balance 200 after an old amount of 50 becomes 250; saving
			// 80 leaves 170.
			float restoreMoney = accountBalances.get(AppConfig.indexOf(accountIds, oldAccountPosition)) + oldMoney;
			dbHelper.updateField("acc_table",
					accountIds.get(AppConfig.indexOf(accountIds, oldAccountPosition)), "accMoney", Float.toString(restoreMoney));
			accountBalances.set(AppConfig.indexOf(accountIds, oldAccountPosition), restoreMoney);
		}
		// New balance is the selected account's balance minus the typed amount; the +1 skips the
		// placeholder in accountBalances and accountIds.
		float doneMoney = accountBalances.get(accountSpinner.getSelectedItemPosition()+1) - AppConfig.toFloat(moneyEdit.getText().toString());
		dbHelper.updateField("acc_table",
				accountIds.get(accountSpinner.getSelectedItemPosition()+1),"accMoney", Float.toString(doneMoney));
        
		// Lists are reloaded so the account labels show the balances just written.
		accountNames.clear();
		accountIds.clear();
		accountBalances.clear();
		accountCodes.clear();
		accountRates.clear();
		accountNames.add(getResources().getString(R.string.out_new_account));
		accountIds.add(-1);
		accountBalances.add(AppConfig.toFloat("-1"));
		SQLiteDatabase db = dbHelper.getDatabase();
		accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
		if (accountCursor.moveToFirst()) {
			do {
				String rateAndBalance = "";
				String ss = "";
				if (AppConfig.showRate)
					rateAndBalance ="("+accountCursor.getString(2)+":1),";
				if (!AppConfig.hideBalance)
					ss = "  " + AppConfig.currencySymbol+ AppConfig.formatNumber("", accountCursor.getFloat(4));
				accountNames.add( accountCursor.getString(1)+rateAndBalance+ss);
				accountIds.add(accountCursor.getInt(0));
				accountBalances.add((Float)accountCursor.getFloat(4));
				accountRates.add(accountCursor.getString(2));
				if (AppUtils.isEmpty(accountCursor.getString(6)) || accountCursor.getString(6).equalsIgnoreCase("0"))
					accountCodes.add("m1");
				else
					accountCodes.add(accountCursor.getString(6));				
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		db.close();

		/************* update DB *************/
		Bundle rstResult = resultIntent.getExtras();
		// Values are read back from the intent so the stored row matches what the caller receives;
		// kind, sub-kind, account and item ids were put as ints and become strings for the helper.
		String recordId = rstResult.getString("_ID"); 		
		String moneyDialog = rstResult.getString("Money");
		String dateDialog = rstResult.getString("Date");
		String kindDialog = Integer.toString(rstResult.getInt("Kind"));
		String kindsDialog = Integer.toString(rstResult.getInt("Kinds")); 		
		String accountDialog = Integer.toString(rstResult.getInt("AccountDialog"));
		
		String remarkDialog = rstResult.getString("Remark");
		String itemDialog = Integer.toString(rstResult.getInt("Item"));
		String photoStr = rstResult.getString("Photo");
		String backup1 = rstResult.getString("Invoice");
		String gpsProject = rstResult.getString("GPS");
		String rate = rstResult.getString("Rate");

		if (mode != null) {			
			try{
				// Update keeps the row id and passes the current address text and e-invoice JSON;
				// any exception shows the edit-failed message instead of propagating.
				dbHelper.updateRecord(recordId,
						moneyDialog,
						dateDialog,
						kindDialog,
						kindsDialog,
						accountDialog,
						remarkDialog,
						itemDialog,
						DateUtils.getDateString(1),						
						photoStr,
						backup1,
						gpsProject,
						addressText,
						rate,
						einvoiceJson);
				
				AppConfig.showMessage(OutView.this, getResources().getString(R.string.out_edit_hint1), false);
			}catch(Exception e){
				AppConfig.showMessage(OutView.this, getResources().getString(R.string.out_edit_hint2), false);
			}
		}else{
			try{
				// Insert has no id and passes an extra "0" argument; any exception shows the
				// add-failed message.
				dbHelper.insertRecord(moneyDialog,
						dateDialog,
						kindDialog,
						kindsDialog,
						accountDialog,
						remarkDialog,
						itemDialog,
						DateUtils.getDateString(1),
						photoStr,
						backup1,
						gpsProject,
						addressText,
						"0",
						rate,
						einvoiceJson);
			
				AppConfig.showMessage(OutView.this, getResources().getString(R.string.out_add_hint1), false);
			}catch(Exception e){
				AppConfig.showMessage(OutView.this, getResources().getString(R.string.out_add_hint2), false);
			}
		}
		// getTime().getTime() is epoch milliseconds whatever the calendar's zone; that value is
		// stored under keyLastTrack.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long nowSeconds = cal.getTime().getTime();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String uriStr = String.valueOf(sharedPref.getString("keyOutRing", ""));
		Boolean useLocalRing = sharedPref.getBoolean("keyOutDef", false);
		
		SharedPreferences.Editor shareEdit = sharedPref.edit();			
		shareEdit.putLong("keyLastTrack", nowSeconds);				
		shareEdit.commit();
	    // With keyOutDef off the bundled ring1 sound plays; with it on, the ringtone URI saved
	    // under keyOutRing plays. Exceptions from either are ignored so the save still completes.
	    if (!useLocalRing) {
	    	try {Uri uri = Uri.parse("");    		
	    		AppConfig.playRingtone(OutView.this, R.raw.ring1, uri);
	    	}catch(Exception e){
	    	}
	    }
	    else {
	    	try {
	    		AppConfig.playRingtone(OutView.this, -1, Uri.parse(uriStr));
	    	}catch(Exception e){
	    	}
	    }
			
	    // Save returns RESULT_OK with the filled intent and closes. Save-and-new clears amount,
	    // remark and invoice, keeps date and selections, and rebuilds the account spinner so its
	    // labels show the new balances.
	    if (v == saveButton) {
			setResult(RESULT_OK, resultIntent);
			finish();
		}else{
			//reset
			moneyEdit.setText("0");
			remarkEdit.setText("");
			invoiceEdit.setText("");
			reloadAccounts();

			accountAdapter.notifyDataSetChanged();
		
		}
	}
	
	/**
	 * Left-pads one-digit numbers with a zero: 5 gives "05", 12 stays "12".
	 */
	private String padTwoDigits(int value) {
		String ss = ""+value;
		if (ss.length()==1) {
			ss ="0"+value;
		}
		return ss;
	}
	
	/**
	 * Parses scanned invoice QR text; without an invoice number only a failure toast appears.
	 * Online, a detail query runs behind a wait dialog and fills the form, taking remark lines
	 * from the returned details when the call succeeds with code "200", otherwise from the first
	 * item in the QR text. Offline, the QR fields are copied straight into the form.
	 */
	private void handleInvoiceCode(String resultCode) {
		final InvoiceQrCode code = new InvoiceQrCode(resultCode);
		
		if (!AppUtils.isEmpty(code.invoiceNumber)) {
			if (AppUtils.isNetworkAvailable(this)) {
				final DialogUtilis dlgUtil = new DialogUtilis();
				dlgUtil.show(OutView.this, getString(R.string.msg_wait_invoice));
				code.queryDetail(new InvoiceQrCode.InvoiceDetailCallback() {
					
					@Override
					public void onResult(boolean isSuccess, JSONObject result) {
						// Views are only touched inside runOnUiThread, so the callback can be
						// delivered from any thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									try {
									// QR fields are copied first, so amount, date and invoice
									// number are filled even when the detail lookup failed.
									moneyEdit.setText(code.totalAmount == null ? "" : code.totalAmount);
									if (!AppUtils.isEmpty(code.invoiceDate)) {
										dateEdit.setText(code.invoiceDate);
									}
									invoiceEdit.setText(code.invoiceNumber == null ? "" : code.invoiceNumber);
									invoiceNo2 = code.randomNumber;
									String status = result == null ? null : result.getString("code");
									// The whole response, or an empty string when there is none,
									// is kept and stored with the record on save.
									einvoiceJson = result == null ? "" : result.toString();
									if (isSuccess && status.equalsIgnoreCase("200")) {
										StringBuffer remarkBuf = new StringBuffer();
										JSONArray prodArray = result.getJSONArray("details");
										for (int i=0; i<prodArray.length(); i++) {
											JSONObject product = prodArray.getJSONObject(i);
											// Each detail becomes "descriptionxquantity=amount,"
											// on its own line; the remark is rewritten with the
											// growing buffer after every line.
											remarkBuf.append(String.format("%sx%s=%s,\n", 
													product.getString("description"),
													product.getString("quantity"),
													product.getString("amount")));
											remarkEdit.setText(remarkBuf.toString());
										}
									} else {
										// Fallback remark built from the single item carried in
										// the QR text.
										String value = String.format("%sx%s=%s", code.itemName,code.itemQuantity,code.itemAmount);
										remarkEdit.setText(value);
									}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								} finally {
									// The finally block dismisses the wait dialog even when
									// reading the response throws.
									dlgUtil.dismiss();
								}
							}
						});
					}
				});
			} else {
				moneyEdit.setText(code.totalAmount);
				dateEdit.setText(code.invoiceDate);
				invoiceEdit.setText(code.invoiceNumber);
				invoiceNo2 = code.randomNumber;
				String value = String.format("%sx%s=%s", code.itemName,code.itemQuantity,code.itemAmount);
				remarkEdit.setText(value);
			}
		} else {
			AppUtils.showToast(OutView.this, getString(R.string.msg_scan_invoice_fail));
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	Bitmap bmp;
    	// Results are matched by request code, and one call can pass several of the checks below.
    	// IntentIntegrator.parseActivityResult returns null for request codes that are not the
    	// scanner's, so this block only acts on scan results; null contents means no code was
    	// read.
    	com.google.zxing.integration.android.IntentResult scanningResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanningResult != null) {
			String scanText = scanningResult.getContents();
			if (scanText != null) {
				handleInvoiceCode(scanText);
			} else {
				AppUtils.showToast(OutView.this, getString(R.string.msg_scan_invoice_fail));
			}
    		
		}
		
		/******** check recognizition ***********/
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			java.util.List<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			
			voiceResults.clear();
			for (int i=0;i<matches.size();i++)
				voiceResults.add(matches.get(i));
			
			final CharSequence[] items = (CharSequence[])voiceResults.toArray(new String[voiceResults.size()]);			   
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setSingleChoiceItems(items, -1,
               new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int item) {
					   	remarkEdit.setText(remarkEdit.getText()+voiceResults.get(item));
		                dialog.cancel();
		           }
		       });
				
			d.setTitle(getResources().getString(R.string.out_selectvoice));
			d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = d.create();				
			alert.show();			
		}
		
		// Requests 121 and 122 return a Number extra that becomes the amount or the invoice
		// number.
		if (requestCode == 121) {
			if (resultCode == RESULT_OK) {
				String returnID = intent. getExtras().getString("Number");
				moneyEdit.setText(returnID);
			}
		}
		else if (requestCode == 122) {
			if (resultCode == RESULT_OK) {
				String returnID = intent. getExtras().getString("Number");
				invoiceEdit.setText(returnID);
			}
		}

		//根据返回码来记性不同的处理
		if (requestCode == 1010 && resultCode == RESULT_OK) {
			final Uri uri = intent.getData(); 
			if (uri.toString().indexOf("content://")>=0) {
				photoPath = getPathFromUri(uri);
			}else{
				photoPath = uri.getPath();
			}
			bmp = AppConfig.loadBitmap(photoPath);
			photoView.setImageBitmap(bmp);
		}
		else if (requestCode == 1009) {
			if (resultCode == RESULT_OK) {
		    	if (intent != null) {
			    	if (intent.getExtras()!=null) { //當有ExtraData時
				    	photoPath = photoUri.getPath();
				    	bmp = AppConfig.loadBitmap(photoUri.getPath());
				    	photoView.setImageBitmap(bmp);    				    	
			    	}
			    	else{ 
			    		photoPath = cameraPhotoPath;
			    		bmp = AppConfig.loadBitmap( photoUri.getPath()   );
			    		photoView.setImageBitmap(bmp);    				    	
			    	}
		    	}
		    	else {
		    		try {
		    			photoPath = photoUri.getPath();
		    			bmp = AppConfig.loadBitmap( photoUri.getPath()   );
		    			photoView.setImageBitmap(bmp);    				    	
		    		}catch(Exception e){
		    			AppConfig.showMessage(this, getResources().getString(R.string.out_dc_err), false);
				    }	    		
		    	}		    	
			}
		}
		// Request 11 crops the camera file at cameraPhotoPath into cropPhotoPath.
		if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				ImageUtils.cropImage(this, cameraPhotoPath, cropPhotoPath);
			}
		} else if (requestCode == 12) {
			// Request 12 is an album pick: the chosen path becomes photoPath and the crop source,
			// and a fresh timestamped crop target is named before cropping. An empty path shows
			// the album error instead.
			if (resultCode == RESULT_OK) {
				photoPath = ImageUtils.getPathFromUri(this, intent.getData());
				cameraPhotoPath = ImageUtils.getPathFromUri(this, intent.getData());
				if (!AppUtils.isEmpty(cameraPhotoPath)) {
					String baseFile = Environment.getExternalStorageDirectory()+"/valneria/valneria_"+ String.valueOf(System.currentTimeMillis());	 
					String photofileSB=baseFile+"_catch.jpg";
		       		File dir = new File(Environment.getExternalStorageDirectory()+"/valneria");
		       		dir.mkdir();
		       		cropPhotoPath = photofileSB;
		       				    
		       		ImageUtils.cropImage(this, cameraPhotoPath, cropPhotoPath);
				} else {
					AppUtils.showToast(OutView.this, getString(R.string.msg_album_err));
				}
			}
		}
		// Request 5 takes the file at cropPhotoPath as the record's photo.
		if (requestCode == 5) {
			if (resultCode == RESULT_OK) {
				photoPath = cropPhotoPath;
				bmp = AppConfig.loadBitmap(cropPhotoPath);
				photoView.setImageBitmap(bmp);    				    	
			}
		}
		
		// The map result replaces latLng and the GPS extra; on a failed lookup the coordinates are
		// shown only when neither is zero.
		if (requestCode == 10005) {
			if (resultCode == RESULT_OK) {
				double lat = intent.getExtras().getDouble("Bundle_GPS_Lat");
				double lon = intent.getExtras().getDouble("Bundle_GPS_Lon");
				latLng = new LatLng(lat, lon);
				resultIntent.putExtra("GPS", Double.toString(lat)+" , "+Double.toString(lon));
				AddressLookup.lookup(new LatLng(lat, lon), new AddressLookup.AddressCallback() {
					@Override
					public void onAddress(boolean isSuccess, String address) {
						if (isSuccess) {
							addressText = address;
							locationView.setText(address);
						} else {
							if (lat!=0 && lon!=0)
								locationView.setText(Double.toString(lat)+","+Double.toString(lon));
						}
					}
				});
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	} 	


	/**
	 * Filled from the latest speech result so the choice dialog's index maps to the same phrase.
	 */
	private java.util.List<String> voiceResults = new ArrayList<String>();
	/**
	 * Uses the free-form language model; if starting recognition throws, for example when no
	 * activity handles the intent, a message is shown instead.
	 */
	private void startVoiceInput() {
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    try {
		    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
		    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,	getResources().getString(R.string.soft_voicetxt));
		    startActivityForResult(intent, 1234);
	    }
	    catch (Exception ea) {
	    	AppConfig.showMessage(OutView.this, getResources().getString(R.string.soft_voice), true);
	    }
	}

	/**
	 * Reads the file path from the MediaStore DATA column of the first row returned for the URI.
	 */
	public String getPathFromUri(Uri contentUri) {
		  String[] proj = {MediaStore.Images.Media.DATA};
		  Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		  int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		  cursor.moveToFirst();
		  return cursor.getString(column_index);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The first back press, not its repeats, behaves like Cancel: location updates stop and
	    // RESULT_CANCELED is returned.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    	if (AppConfig.gpsEnabled && locationManager!=null)
				locationManager.removeUpdates(locationListener);
	        setResult(RESULT_CANCELED, resultIntent);
	        finish();
	        
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes the database helper when the activity object is finalized.
	 */
	@Override
	protected void finalize() {
		dbHelper.close();
	}
	
	/**
	 * Rebuilds the account lists and adapter from acc_table and puts the spinner back on the
	 * position it had before, so the same slot stays selected while the labels pick up new
	 * balances.
	 */
	private void reloadAccounts() {
        accountCodes.clear();
		accountNames.clear();
		accountIds.clear();
		accountRates.clear();

        accountNames.add(getResources().getString(R.string.out_new_account));
		accountIds.add(-1);
        SQLiteDatabase db = dbHelper.getDatabase();
		accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
		if (accountCursor.moveToFirst()) {
			do {
				String rateAndBalance = "";
				String ss = "";
				if (AppConfig.showRate)
					rateAndBalance ="("+accountCursor.getString(2)+":1),";
				if (!AppConfig.hideBalance)
					ss = "  " + AppConfig.currencySymbol+ AppConfig.formatNumber("", accountCursor.getFloat(4));
				accountNames.add( accountCursor.getString(1)+rateAndBalance+ss);
				accountIds.add(accountCursor.getInt(0));
				accountBalances.add((Float)accountCursor.getFloat(4));
				accountRates.add(accountCursor.getString(2));
				if (AppUtils.isEmpty(accountCursor.getString(6)) || accountCursor.getString(6).equalsIgnoreCase("0"))
					accountCodes.add("m1");
				else
					accountCodes.add(accountCursor.getString(6));
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		db.close();

		java.util.List<Integer>listIcon2 = new ArrayList<Integer>();
		java.util.List<String>listText2 = new ArrayList<String>();
		for (String str : accountCodes) {
			listIcon2.add(AppUtils.getDrawableId(OutView.this, str));
			
		}
		for (int i=1; i<accountNames.size(); i++) {
			listText2.add(accountNames.get(i));
		}

		accountAdapter = new ChoiceAdapter(this, listText2, listIcon2);
		int prev = accountSpinner.getSelectedItemPosition();
		
		accountSpinner.setAdapter(accountAdapter);
		accountSpinner.setOnItemSelectedListener(accountSelectListener);
		accountSpinner.setSelection(prev);
	}
	
	/**
	 * Loads the sub-kinds of the kind at spinner position sp: kindRowIds is read at sp + 1 for the
	 * row id, kindIds at sp for the icon shared by all its sub-kinds. The spinner's listener is
	 * removed while lists and adapter are replaced and attached again at the end.
	 */
	private void loadSubKinds(int sp) {
		int kindsId = kindRowIds.get(sp+1);
		subKindSpinner.setOnItemSelectedListener(null);
		subKindNames.clear();			
		subKindIds.clear();
		subKindNames.add(getResources().getString(R.string.out_new_skind));
		subKindIds.add(-1);
		SQLiteDatabase db = dbHelper.getDatabase();
		// Rows are filtered by kindid in SQL and checked again on column 1; column 0 is the id and
		// column 2 the name.
		subKindCursor = db.rawQuery("select * from kinds_table where kindid="+kindsId+" order by sort desc,_id", null);
		if (subKindCursor.moveToFirst()) {
			do {
				if (kindsId==subKindCursor.getInt(1)) {
					subKindNames.add(subKindCursor.getString(2));
					subKindIds.add(subKindCursor.getInt(0));
				}
			} while (subKindCursor.moveToNext());
		}
		subKindCursor.close();
		dbHelper.close();
		
		java.util.List<Integer>listIcon = new ArrayList<Integer>();
		java.util.List<String>listText = new ArrayList<String>();
		for (int i=1; i<subKindNames.size(); i++) {
			listText.add(subKindNames.get(i));
			listIcon.add(AppUtils.getDrawableId(OutView.this, kindIds.get(sp)));
		}
		
		subKindAdapter = new ChoiceAdapter(OutView.this, listText, listIcon);
		subKindSpinner.setAdapter(subKindAdapter);
		subKindSpinner.setOnItemSelectedListener(subKindSelectListener);
	}
	
    /**
     * Applies the current ThemeLib resources to the header, background, bottom bar, button and
     * label colours, and gives each spinner the dialog-header resource for its choice dialog.
     */
    private void applyTheme() {
        ThemeLib mTheme = new ThemeLib(this);
        RelativeLayout whiteBar =(RelativeLayout)findViewById(R.id.listHeader);
        whiteBar.setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.HeaderBG));
        
        LinearLayout bgRLayout = (LinearLayout) findViewById(R.id.bg_outview);
        bgRLayout.setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.BG));
        
        RelativeLayout rbottom =(RelativeLayout)findViewById(R.id.bottom);
        rbottom.setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.BottomBtnBG));
        TextView cancelTxt = (TextView) findViewById(R.id.btnCancel);
        cancelTxt.setTextColor(getResources().getColorStateList(mTheme.getResId(ThemeLib.EBgMode.BtnBackColor)));
        
        saveNewButton.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.BtnTextColor)));
        saveButton.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.BtnTextColor)));
        Button invoicetxt = (Button) findViewById(R.id.btnInvoice);
        invoicetxt.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.BtnTextColor)));
        
        EditText moneyView = (EditText) findViewById(R.id.oMoney);
        moneyView.setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.BtnExpense));
        LinearLayout mapView = (LinearLayout) findViewById(R.id.btnMap);
        mapView.setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.BtnExpense));
        LinearLayout voiceView = (LinearLayout) findViewById(R.id.btnVoice);
        voiceView.setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.BtnExpense));
        
        TextView title_accountView = (TextView) findViewById(R.id.title_account);
        title_accountView.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.TextColor)));
        TextView title_invoiceView = (TextView) findViewById(R.id.title_invoice);
        title_invoiceView.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.TextColor)));
        TextView title_itemView = (TextView) findViewById(R.id.title_item);
        title_itemView.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.TextColor)));
        TextView title_remarkView = (TextView) findViewById(R.id.title_remark);
        title_remarkView.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.TextColor)));
        TextView title_skindView = (TextView) findViewById(R.id.title_skind);
        title_skindView.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.TextColor)));
        TextView title_voiceView = (TextView) findViewById(R.id.title_voice);
        title_voiceView.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.TextColor)));
        TextView title_kindView = (TextView) findViewById(R.id.title_kind);
        title_kindView.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.TextColor)));
        TextView txtLocation = (TextView) findViewById(R.id.txtLocation);
        txtLocation.setTextColor(getResources().getColor(mTheme.getResId(ThemeLib.EBgMode.TextColor)));
        
        kindSpinner.setColorMode(mTheme.getResId(ThemeLib.EBgMode.DlgTopBG));
        subKindSpinner.setColorMode(mTheme.getResId(ThemeLib.EBgMode.DlgTopBG));
        accountSpinner.setColorMode(mTheme.getResId(ThemeLib.EBgMode.DlgTopBG));
        itemSpinner.setColorMode(mTheme.getResId(ThemeLib.EBgMode.DlgTopBG));
    }   
}
