/*
 * Form screen for entering or editing an income record. onCreate fills parallel name/id lists for
 * kinds, accounts and items from SQLite, wraps them in ChoiceAdapters for the CWSpinners, and,
 * when launched with a "mode" extra, loads an existing rec_table row into the fields. Location
 * comes from a cached fix, live LocationManager updates or a map screen, and AddressLookup turns
 * coordinates into address text. Saving runs trySave, validateSelections and saveRecord, which
 * adjusts account balances, inserts or updates the record and returns the values as extras.
 * Photos, voice text and map picks come back through onActivityResult, keyed by request code.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.lib.valneria.AppConfig;
import com.lib.valneria.R;
import com.lib.valneria.widget2;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DatabaseHelper;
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

/**
 * The listeners below read and rebuild the same list fields, so every rebuild must keep the
 * sentinel layout described at those fields.
 */
public class InView extends Activity 
{
	/**
	 * Date shown in the form. selectedMonth is zero-based, as Calendar returns it, and one is
	 * added only when formatting the text.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	/**
	 * Non-null only when the launching intent carried a "mode" extra. Every edit-mode branch tests
	 * this for null: record loading, balance reversal, hiding save-and-new and choosing
	 * updateRecord over insertRecord.
	 */
	private String mode;
	/**
	 * _id of the rec_table row to load, bound as the parameter of the edit-mode query.
	 */
	private String modeId;
	/**
	 * Read back from the loaded row and sent as the "_ID" extra; stays null for new records.
	 */
	private String recordId;
	private String emptyText = "";
	   
	/**
	 * Created in onCreate. Methods open a database through getDatabase and close it after each
	 * query; finalize closes the helper too.
	 */
	public DatabaseHelper dbHelper;
	
	private EditText dateEdit;
	private EditText moneyEdit;
	public ImageView photoView;
	private EditText remarkEdit;
	private EditText invoiceEdit;
	
	private ScrollView scrollView;
	private LinearLayout voiceButton;
	private LinearLayout mapButton;
	
	private TextView captionView;
	private String kindIconName = "";

	/**
	 * Each adapter is built from its name list starting at index 1, skipping the sentinel, so
	 * spinner position p always maps to list index p+1.
	 */
	private ChoiceAdapter kindAdapter,subKindAdapter,accountAdapter,itemAdapter;
	private ArrayAdapter<String> accountTypeAdapter;
	
	/**
	 * Reassigned by every reload and closed as soon as its rows are copied into the lists.
	 */
	public Cursor kindCursor;
	public Cursor subKindCursor;
	public Cursor accountCursor;
	public Cursor itemCursor;
	
	private CWSpinner kindSpinner,subKindSpinner,accountSpinner,itemSpinner;	
	private Button saveButton,saveNewButton,cancelButton;
	private TextView locationView;
	private ImageView kindIconView;
	
	/**
	 * Amount and account of the record being edited; saveRecord uses them to take the old amount
	 * off the old account before adding the new one.
	 */
	private float oldMoney=0;
	private int oldAccountId=0;
	
	/**
	 * kindNames and kindIds hold a sentinel at index 0 (the "new kind" label and id -1), but
	 * kindIconNames does not. Icon i therefore belongs to spinner position i and to
	 * kindIds.get(i+1).
	 */
	private List<String> kindNames = new ArrayList<String>();
	private List<String> kindIconNames = new ArrayList<String>();
	private List<Integer> kindIds = new ArrayList<Integer>();
	/**
	 * Sub-kinds of the currently selected kind only; loadSubKinds rebuilds them with the same
	 * sentinel at index 0.
	 */
	private List<String> subKindNames = new ArrayList<String>();
	private List<Integer> subKindIds = new ArrayList<Integer>();
	/**
	 * accountNames, accountIds and accountMoneys start with a sentinel (label, id -1, balance -1);
	 * accountIconNames and accountRates do not. Example: with accounts a and b, accountIds is [-1,
	 * a, b] and accountRates is [ra, rb], so spinner position 1 means id b and rate rb.
	 */
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountIconNames = new ArrayList<String>();
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<Float> accountMoneys = new ArrayList<Float>();
	private List<String> accountRates = new ArrayList<String>();
	
	
	private List<String> pendingNames = new ArrayList<String>();

	/**
	 * Same sentinel layout as the kind lists: index 0 is the add entry with id -1.
	 */
	private List<String> itemNames = new ArrayList<String>();
	private List<Integer> itemIds = new ArrayList<Integer>();

	/**
	 * The launching intent, reused as the result intent: saveRecord writes the record fields into
	 * it and setResult hands it back.
	 */
	private Intent intent;
    private Bundle bundle;
    /**
     * Optional prefill extras for date and amount, applied after any record load, so they win over
     * stored values.
     */
    private String exDate = "";  
    private String exMoney = "";
    
    private List<String> voiceResults = new ArrayList<String>();
    
    /**
     * In the camera flow photoUri and photoPath come from one File and name the same file;
     * photoFile is the path actually saved with the record.
     */
    private Uri photoUri;
    private String photoFile="";
    /**
     * Static, so these paths are shared by every InView instance in the process rather than held
     * per activity object.
     */
    private static String photoPath = "";
    private static String catchPhotoPath = "";
    /**
     * GeoPoints hold integer microdegrees. currentPoint is reset to null at the start of each
     * onCreate and replaced on every live fix.
     */
    private static GeoPoint initialPoint;
	private static GeoPoint currentPoint;
	/**
	 * Coordinates saved with the record. Once set, live fixes no longer replace it (see
	 * onLocationChanged); a map pick does.
	 */
	private LatLng gpsLatLng;
	/**
	 * "GPS" or "NET", set by initLocationProvider according to which provider gave lastLocation,
	 * and shown in the title.
	 */
	private String locationSource = "";
	
	private LocationManager locationManager;
	/**
	 * Null when neither GPS nor network location is enabled; callers check it before requesting
	 * updates.
	 */
	private String locationProvider = "";
	private Location lastLocation;
	/**
	 * Stored "lat , lon" text of an edited record. While it is empty, the second location pass in
	 * onCreate runs.
	 */
	private String gpsText = "";
	private String address= "";
	/**
	 * True until the first kind selection event, which must not auto-open the sub-kind list.
	 */
	private boolean initialKindSelect = true;
	/**
	 * Turned off whenever the intent carries extras; onDestroy starts the widget update service
	 * only while it stays true.
	 */
	private boolean updateWidget = true;
	
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);        
        try
    	{
			// requestWindowFeature has to run before setContentView. A failure is only logged, so
			// the screen still opens with a title bar.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch ( Exception e ) 
		{
			e.printStackTrace();
		}
       	AppConfig.applyLanguage(this,AppConfig.language);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InView.this);
        setContentView(R.layout.inview);
        
        setTitle(getResources().getString(R.string.app_name)+ "-" + getResources().getString(R.string.in_title));
        AnalyticsHelper.trackScreen(InView.this,"/InView");
        currentPoint = null;
        
        // First location pass. A cached fix seeds currentPoint, gpsLatLng and the title, and live
        // updates are then requested.
        if(AppConfig.gpsEnabled)
        {
            // Get the location manager
        	locationManager = (LocationManager) getSystemService(Activity.LOCATION_SERVICE);
        	if(locationManager!=null)
        	{       		
        		
        		initLocationProvider();
        		
        		if(lastLocation!=null)
        		{	
        			
        			
            		initialPoint = toGeoPoint(lastLocation);
            		currentPoint = initialPoint;
            		
            		// Microdegrees back to degrees, e.g. 25033964 / 1E6 = 25.033964.
            		double latitude = currentPoint.getLatitudeE6() / 1E6;
            		double longitude = currentPoint.getLongitudeE6() / 1E6;    
            		setTitle(this.getResources().getString(R.string.in_caption)+ " (" + this.locationSource + ":" +  Double.toString(latitude) + " , " + Double.toString(longitude) +")");
      
            		gpsLatLng = new LatLng(latitude,longitude);
            		
            		// Updates arrive at most every 2000 ms and only after at least 10 m of
            		// movement.
            		locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);	    		
	            		
        		}
        		else
        		{        
        			// No cached fix: request updates if a provider is enabled, otherwise show the
        			// GPS error message.
        			if(locationManager!=null&&locationProvider!=null)
        				locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
        			else
            			AppConfig.showMessage(InView.this,getResources().getString(R.string.alert_gpserror), false);
        		}
        	}
        	else 
        		AppUtils.showToast(InView.this,getString(R.string.alert_gpserror));
        }
    	
        intent = getIntent();        
        // Any extras at all mark the launch as coming from another screen, so the widget refresh
        // is skipped even when "mode" is absent.
        if ( ( intent.getExtras() ) != null )
        {
        	bundle = intent.getExtras();
        	mode = bundle.getString ( "mode" );
            modeId = bundle.getString ( "modeid" );
            exDate = bundle.getString ( "exdate" );
            exMoney = bundle.getString ( "exmoney" );
            updateWidget = false;
        }
        scrollView = (ScrollView)findViewById(R.id.scrollview);
        Calendar cal = Calendar.getInstance();
         
        selectedYear = cal.get(Calendar.YEAR);
        selectedMonth = cal.get(Calendar.MONTH); // beware, jan=0, feb=1
        selectedDay = cal.get(Calendar.DAY_OF_MONTH);
        dateEdit = (EditText) findViewById ( R.id.iDate );
        // Month index 2 becomes "03" and day 7 becomes "07", giving year/MM/DD text.
        dateEdit.setText(selectedYear + "/" + padTwoDigits (selectedMonth+1) +"/"+ padTwoDigits (selectedDay));
        dateEdit.setOnClickListener( dateClickListener );     

        moneyEdit = (EditText) findViewById ( R.id.iMoney );
        moneyEdit.setOnClickListener( moneyClickListener );
        
        
        photoView = (ImageView) findViewById ( R.id.iPhoto );        
        photoView.setOnClickListener( photoMenuListener );
        photoView.setOnLongClickListener(photoLongClickListener);
        
        kindSpinner = (CWSpinner) findViewById ( R.id.iKind );
        subKindSpinner = (CWSpinner) findViewById ( R.id.iKind_small );
        accountSpinner = (CWSpinner) findViewById ( R.id.iAccount );
        itemSpinner = (CWSpinner) findViewById ( R.id.iItem );
        kindSpinner.setDialogText(getString(R.string.out_in_dlg_title1), getString(R.string.out_in_dlg_add1));
        subKindSpinner.setDialogText(getString(R.string.out_in_dlg_title2), getString(R.string.out_in_dlg_add2));
        accountSpinner.setDialogText(getString(R.string.out_in_dlg_title3), getString(R.string.out_in_dlg_add3));
        itemSpinner.setDialogText(getString(R.string.out_in_dlg_title4), getString(R.string.out_in_dlg_add4));

        locationView = (TextView) findViewById ( R.id.txtLocation);
        
        // Sentinels go in before any database row, so index 0 of every name/id list is the add
        // entry with id -1.
        kindNames.add(getResources().getString(R.string.in_new_kind));
        subKindNames.add(getResources().getString(R.string.in_new_skind));
        accountNames.add(getResources().getString(R.string.in_new_account));
        itemNames.add(getResources().getString(R.string.in_new_kind));
        kindIds.add(-1);
        subKindIds.add(-1);
        accountIds.add(-1);
        itemIds.add(-1);
        
        // Matching sentinel balance keeps accountMoneys index-aligned with accountIds.
        accountMoneys.add( AppConfig.toFloat("-1" ) );
  
        
        dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getDatabase();
		// Kinds are ordered by sort descending, then _id. Columns are read by position: 0 id, 1
		// name, 4 icon name.
		kindCursor = db.rawQuery("select * from in_kind_table order by sort desc,_id" , null );
		if (kindCursor.moveToFirst()) 
		{
			do 
			{
				kindIconNames.add(kindCursor.getString(4));
				kindNames.add(kindCursor.getString(1));
				kindIds.add(kindCursor.getInt(0));
			} while (kindCursor.moveToNext());
		}
        kindCursor.close();

        // Account columns read by position: 0 id, 1 name, 2 rate, 4 balance, 6 icon name.
        accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
		if (accountCursor.moveToFirst()) 
		{
			do
			{
				String rate = "";
				String money = "";
				// Label example: name "Cash", rate "30", showRate on and balance shown gives
				// "Cash(30:1)," followed by two spaces, the currency symbol and the formatted
				// balance.
				if(AppConfig.showRate) rate = "(" +accountCursor.getString(2) + ":1)," ;
				
				if(!AppConfig.hideBalance) money = "  " +AppConfig.currencySymbol + AppConfig.formatNumber("" ,accountCursor.getFloat(4));
				
				accountNames.add(accountCursor.getString(1) + rate + money);
				
				accountIds.add(accountCursor.getInt(0));
				accountMoneys.add(accountCursor.getFloat(4));
				accountRates.add(accountCursor.getString(2));
				// An empty or "0" icon column falls back to "m1", so there is one icon entry per
				// account.
				if(!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0")) accountIconNames.add(accountCursor.getString(6));
				else accountIconNames.add("m1");
					
				
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		db.close();
       
		SQLiteDatabase dbo = dbHelper.getDatabase();
		itemCursor = dbo.rawQuery ("select * from item_table order by rev1 desc" , null );
		if (itemCursor.moveToFirst()) 
		{
			do 
			{
				itemNames.add(itemCursor.getString(1));
				itemIds.add(itemCursor.getInt(0));
				
			} while (itemCursor.moveToNext());
		}
		itemCursor.close();		
		dbo.close();
		
		  /** load kind icon id */
		  List<String> kindSlist = new ArrayList<String>();
		  List<Integer> kindIconIds = new ArrayList<Integer>();
		          
		  // Icon ids are resolved in the same order as kindSlist, which skips the sentinel, so
		  // names and icons line up position by position.
		  for(String face : kindIconNames)
		  {
			  kindIconIds.add(AppUtils.getDrawableId(InView.this, face));
		  }
		  
		  for (int i=1;i<kindNames.size();i++)
			  kindSlist.add( kindNames.get(i));
		  
          
	      kindAdapter = new ChoiceAdapter
	      ( 
	      	this,
	      	kindSlist,
	      	kindIconIds
	      );            
          
          kindSpinner.setAdapter(kindAdapter);
          initialKindSelect =true;
          
          // With two or more kinds, position 1 is set before the listener is attached, so the
          // later setSelection(0) is a change of selection. The first kind's sub-kinds then load,
          // and initialKindSelect keeps that event from auto-opening the sub-kind list.
          if(kindAdapter.getCount()>=2)
          kindSpinner.setSelection(1);
          kindSpinner.setOnItemSelectedListener( 
          	kindSpinnerListener
          );
          kindSpinner.setSelection(0);       
	      
          List<String> accSlist = new ArrayList<String>();
          List<Integer> accIconIds = new ArrayList<Integer>();
		  
		  for(String face : accountIconNames)
		  {
			  accIconIds.add(AppUtils.getDrawableId(InView.this, face));
		  }
		  for (int i=1;i<accountNames.size();i++)
			  accSlist.add( accountNames.get(i));
	      accountAdapter = new ChoiceAdapter
	      ( 
	    		  InView.this,
		      	  accSlist,
		      	  accIconIds
	      );            
        
	      accountSpinner.setAdapter(
            accountAdapter
        );
        accountSpinner.setOnItemSelectedListener( 
        	accountSpinnerListener
        );
            
        List<String> itemSlist = new ArrayList<String>();
        List<Integer> itemIconIds = new ArrayList<Integer>();

		  // Every item gets the same "item" drawable.
		  for (int i=1;i<itemNames.size();i++)
		  {
			  itemSlist.add( itemNames.get(i));
			  itemIconIds.add(AppUtils.getDrawableId(InView.this, "item"));
		  }
	      itemAdapter = new ChoiceAdapter
	      ( 
	    		  InView.this,
		      	  itemSlist,
		      	  itemIconIds
	      );            
        
	      itemSpinner.setAdapter(
	    		  itemAdapter
        );
	      itemSpinner.setOnItemSelectedListener( 
        	itemSpinnerListener
        );
	        
        remarkEdit = (EditText) findViewById ( R.id.iRemark );
        invoiceEdit = (EditText) findViewById ( R.id.iInvoice );
        
        voiceButton = (LinearLayout) findViewById ( R.id.btnVoice_in );
        mapButton = (LinearLayout) findViewById ( R.id.btnMap );
        saveButton = (Button) findViewById ( R.id.btnSave_in );
        saveNewButton = (Button) findViewById ( R.id.btnSaveNew_in );
        cancelButton = (Button) findViewById ( R.id.btnCancel_in );
         
        remarkEdit.setOnFocusChangeListener(focusScrollListener);
        
        invoiceEdit.setOnFocusChangeListener(focusScrollListener);
        remarkEdit.setOnClickListener(clickScrollListener);
        invoiceEdit.setOnClickListener(clickScrollListener);
        
        voiceButton.setOnClickListener(voiceClickListener);
        mapButton.setOnClickListener(mapClickListener);
        saveButton.setOnClickListener( saveClickListener );
        saveNewButton.setOnClickListener( saveClickListener );
        cancelButton.setOnClickListener( saveClickListener );
        
        dbHelper.close();
             
        
        // Edit mode loads the rec_table row with a bound _id. Columns used: 0 id, 1 money, 2 date,
        // 3 kind, 4 sub-kind, 5 account, 6 remark, 7 item, 10 photo, 11 invoice, 13 gps, 15
        // address.
        if (mode != null)
        {
        	String whereClause = "select * FROM "
            + "rec_table" + " WHERE  " + "_id" + " =? ";
        	String[] args = { modeId };
        
        	SQLiteDatabase dialog = dbHelper.getDatabase();  
        	Cursor cursor = dialog.rawQuery(whereClause,args);
        	if (cursor.moveToFirst())
        	{
        		recordId = cursor.getString(0);
        		captionView = (TextView) findViewById ( R.id.iCaption);
        		captionView.setText(getResources().getString(R.string.in_modify));   
        		moneyEdit.setText(cursor.getString(1));
        		dateEdit.setText(cursor.getString(2));  
        		// The index from indexOf is taken as a list index that counts the sentinel, so
        		// subtracting one gives the spinner position. Example: kindIds [-1, 7, 9] and
        		// stored kind 9 give index 2, which is position 1.
        		kindSpinner.selectItem(AppConfig.indexOf(kindIds, cursor.getInt(3))-1, true);            
        		// Sub-kinds of the record's kind must be loaded before the stored sub-kind can be
        		// found in subKindIds.
        		loadSubKinds(kindSpinner.getSelectedItemPosition());
        		subKindSpinner.selectItem(AppConfig.indexOf(subKindIds, cursor.getInt(4))-1, true);  
  
        		accountSpinner.selectItem(AppConfig.indexOf(accountIds, cursor.getInt(5))-1, true);
 
        		itemSpinner.selectItem( AppConfig.indexOf(itemIds,cursor.getInt(7))-1,true);
        		
        		remarkEdit.setText(cursor.getString(6));
        		invoiceEdit.setText(cursor.getString(11));
        		
        		// Kept so saveRecord can reverse this record's earlier effect on its account
        		// balance.
        		oldAccountId = cursor.getInt(5);
        		oldMoney = cursor.getFloat(1);
        		photoFile = cursor.getString(10);  
        		gpsText = cursor.getString(13);
        		address = cursor.getString(15);
        		
        		
        		// A stored address other than "0" is shown as is, and only the coordinates are
        		// parsed. Example: "25.03 , 121.56" loses its spaces, becoming "25.03,121.56", and
        		// splits into two numbers.
        		if(!AppUtils.isEmpty(address) && !AppUtils.isEmpty(gpsText) && !address.equalsIgnoreCase("0"))
        		{
        			String[] sArray = gpsText.replaceAll(" " , "").split(",");  
        		
        			gpsLatLng = new LatLng(Double.valueOf(sArray[0]),Double.valueOf(sArray[1]));
        			locationView.setText(address);  
        		}
        		else if(!AppUtils.isEmpty(gpsText) && !gpsText.equalsIgnoreCase("0,0") )
        		{
        			 try
        			  {
        				String[] sArray = gpsText.replaceAll(" " , "").split(",");
        				gpsLatLng = new LatLng(Double.valueOf(sArray[0]),Double.valueOf(sArray[1]));	
        				
	        			AddressLookup.lookup(gpsLatLng, new AddressLookup.AddressCallback(){

							@Override
							public void onAddress(boolean success, String buffer) {
								if(success)
								{
									address = buffer;
									locationView.setText(buffer);    
								}
								else
								{
									locationView.setText(gpsText);    
								}
							}
	        			});   		
        			  }
        			  catch ( Exception e ) 
        			  {
        				  e.printStackTrace();
        				  AppUtils.showToast(InView.this,"GPS Error");
        			  }
           		}
 				
        		// Only a non-null bitmap replaces the image, so a missing photo file keeps the
        		// placeholder.
        		Bitmap bm = AppConfig.loadBitmap(photoFile);
				if(bm!=null) photoView.setImageBitmap(bm);	
        		
        	}
        	cursor.close();   
        	dialog.close();
        	((LinearLayout) findViewById ( R.id.bottom_line)).setBackgroundColor(Color.TRANSPARENT);
        	// Save-and-new is hidden in edit mode, so saveRecord's reset branch runs only for new
        	// records.
        	saveNewButton.setVisibility(View.GONE);
        }
        else
        {
        	// New records can open the calculator on the amount at once; resultIntent is set
        	// first, as in moneyClickListener.
        	if(AppConfig.autoCalculator)
    		{
        		CalculatorPopup.resultIntent = intent;
        		CalculatorPopup.showCalculatorFor(InView.this,moneyEdit);
    			
    		}
        }
        
        if(exDate!= null && !exDate.equalsIgnoreCase("")) dateEdit.setText(exDate);        
        if(exMoney!= null && !exMoney.equalsIgnoreCase("")) moneyEdit.setText(exMoney);  
        // Second location pass, for new records and for edited ones with no stored GPS text.
        // Unlike the first pass, it also starts an address lookup and falls back to raw
        // coordinates if that fails.
        if(AppConfig.gpsEnabled && AppUtils.isEmpty(gpsText))
        {
            // Get the location manager
        	locationManager = (LocationManager) getSystemService(Activity.LOCATION_SERVICE);
        	if(locationManager!=null)
        	{        		
        		initLocationProvider();
        		
        		if(lastLocation!=null)
        		{	               		
            		initialPoint = toGeoPoint(lastLocation);
            		currentPoint = initialPoint;
            		
            		double latitude = currentPoint.getLatitudeE6() / 1E6;
            		double longitude = currentPoint.getLongitudeE6() / 1E6;           		
            		setTitle(this.getResources().getString(R.string.in_caption)+ " (" + this.locationSource + ":" +  Double.toString(latitude) + " , " + Double.toString(longitude) +")");
      
            		gpsLatLng = new LatLng(latitude,longitude);     	            		
            		AddressLookup.lookup(gpsLatLng, new AddressLookup.AddressCallback(){

						@Override
						public void onAddress(boolean success, String buffer) {
							if(success)
							{
								address = buffer ;
								locationView.setText(buffer);
							}
							else
							{
								locationView.setText(Double.toString(latitude) + " , " + Double.toString(longitude));
								
							}
						}
            			
            		});
            		
            		if(locationManager!=null)
        				locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);	
            		  		
        		}
        		else
        		{
        			if(locationManager!=null&&locationProvider!=null)
        				locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
        			else
            			AppConfig.showMessage(InView.this,getResources().getString(R.string.alert_gpserror), false);
        		}
        	}
        	else 
        		AppUtils.showToast(InView.this,getString(R.string.alert_gpserror));
        }
        // Runs last because it styles views and buttons looked up above.
        applyTheme();
    }
    
    /**
     * Picks the provider for live updates and a cached starting fix; locationManager must already
     * be set. getBestProvider chooses among enabled providers using fine accuracy and low power.
     * The starting fix is read from GPS first and from the network provider only if GPS has none,
     * with locationSource noting which. When neither provider is enabled, locationProvider becomes
     * null and lastLocation keeps its previous value.
     */
    public void initLocationProvider()
    {
    	
    	// Create a criteria object to retrieve provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		boolean gpsProviderEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkProviderEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!gpsProviderEnabled && !networkProviderEnabled) 
		{
			locationProvider = null;
		} 
		else 
		{
			// Note that getBestProvider is just a method of
			// Android to help choose the provider
			// Following code use the criteria object to get
			// the provider
			locationProvider = locationManager.getBestProvider(criteria, true);
			
			lastLocation =  locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			locationSource = "GPS";
			if(lastLocation==null)
			{
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				locationSource = "NET";
			}
		} 
		
    	
    }
    /**
     * Every fix updates currentPoint and the title. The address lookup runs only while gpsLatLng
     * is still null, so the first fix sets the record's coordinates and later fixes leave them
     * alone. The remaining callbacks do nothing.
     */
    public final LocationListener locationListener = new LocationListener() 
    {    
    	@Override
    	public void onLocationChanged(Location location) 
    	{
    		      		
    		currentPoint = toGeoPoint(location);
    		double latitude = currentPoint.getLatitudeE6() / 1E6;
    		double longitude = currentPoint.getLongitudeE6() / 1E6;
    		
    		setTitle(InView.this.getResources().getString(R.string.in_caption)+ " (" + locationSource + ":" +  Double.toString(latitude) + " , " + Double.toString(longitude) +")");
    		
    		
    		if(gpsLatLng==null)
    		{
    			gpsLatLng = new LatLng(latitude,longitude);
	    		AddressLookup.lookup(gpsLatLng, new AddressLookup.AddressCallback(){

	
					@Override
					public void onAddress(boolean success, String buffer) {
						if(success)
							locationView.setText(buffer);
						else
							locationView.setText(Double.toString(gpsLatLng.latitude) + " , " + Double.toString(gpsLatLng.longitude));
							
					}
	    			
	    		});
	    		
    		}
    		
    	}

    	@Override
    	public void onProviderDisabled(String provider) {
    	}

    	@Override
    	public void onProviderEnabled(String provider) {
    	}

    	@Override
    	public void onStatusChanged(String provider, int status, Bundle extras) {
    	}
    };
    /**
     * Multiplies degrees by 1e6 and truncates to int, e.g. 25.0339645 becomes 25033964. Returns
     * null for a null location, or when building the point throws.
     */
    private GeoPoint toGeoPoint(Location location)
	{
    	GeoPoint gp = null;
    	
    	if (location != null)
		{
    		try
			{
    			double geoLatitude = location.getLatitude() * 1e6;
				double geoLongitude = location.getLongitude() * 1e6;
				gp = new GeoPoint((int) geoLatitude, (int) geoLongitude);
			} 
			catch ( Exception e ) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			gp = null;
		}

		return gp;
	}

    /**
     * A selection index of -1 opens a dialog to create a kind with an icon; any other index
     * rebuilds the sub-kind list for the chosen kind.
     */
    private OnItemSelectedListener kindSpinnerListener = new OnItemSelectedListener(){
        public void onItemSelected(AdapterView adapter, View view, int index, long id) 
        {   
        	if ( index == -1 ) 
        	{
        		if(AppConfig.vibrateEnabled)
        		{
					Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
					myVibrator.vibrate( AppConfig.vibrateDuration);
				}
        		LayoutInflater factory = LayoutInflater.from(InView.this); 
                final View kindView = factory.inflate(R.layout.kindinput, null); 
                final EditText kindInput = (EditText) kindView.findViewById(R.id.input_kind);
                
                kindIconView = (ImageView) kindView.findViewById(R.id.preIcon_kind);
                kindIconView.setOnClickListener(kindIconClickListener);
                // Defaults to icon "i99" until kindIconClickListener picks another, so a new kind
                // always has an icon name.
                kindIconView.setImageResource(R.drawable.i99);
                kindIconName = "i99";
                
                new AlertDialog.Builder(InView.this)
                .setTitle(getString (R.string.in_new_kind) )
                .setView(kindView)
                .setPositiveButton("OK",
                		new DialogInterface.OnClickListener()
                		{
                			public void onClick (final DialogInterface dialog,final int which ) 
                			{ 
                				// An empty name shows an alert and restores the spinner's previous
                				// choice.
                				if ( AppUtils.isEmpty ( kindInput.getText ().toString () ) ) 
                				{	                    			                    			
                					DialogUtilis.showAlert(InView.this,getString(R.string.alert_title),getString(R.string.msg_addnull));
                					kindSpinner.restoreSelection();
                				}
                				else 
                				{
                					// index counts the rows read back, so setSelection(index-1)
                					// selects the last row returned by queryTable.
                					Integer index = 0;
                					dbHelper.addIncomeKind(kindInput.getText().toString(),kindIconName);
                					// After the insert, all three kind lists are cleared and
                					// refilled together, so the sentinel layout and alignment hold
                					// again.
                					kindCursor = dbHelper.queryTable ( "in_kind_table" );
                					kindIconNames.clear();
                					kindNames.clear();                					
                					kindNames.add(getResources().getString(R.string.in_new_kind));
                					kindIds.clear();
                					kindIds.add(-1);
                					if (kindCursor.moveToFirst()) 
                					{
                						do 
                						{
                							kindIconNames.add(kindCursor.getString(4));
                							kindNames.add(kindCursor.getString(1));
                							kindIds.add(kindCursor.getInt(0));
                							index++;
                						}
                						while (kindCursor.moveToNext());
                					}
                					kindCursor.close();
          
            						List<String> slist = new ArrayList<String>();
            		                List<Integer> resIds = new ArrayList<Integer>();
            		                
            				        for(String face : kindIconNames){
            				        	resIds.add(AppUtils.getDrawableId(InView.this, face));
            				        }
            				        for (int i=1;i<kindNames.size();i++)
            				        	slist.add( kindNames.get(i));
                					kindAdapter = new ChoiceAdapter(
                                          InView.this,
                                          slist,
                                          resIds
                					);
                					kindSpinner.setAdapter(kindAdapter);
                					kindSpinner.setSelection(index-1);
                				}                
                			}
                		}
                	)
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int whichButton) 
					{
						kindSpinner.restoreSelection();
					}
				}).show();
        	}
        	else
        	{
        		// Reset here and rebuilt again inside loadSubKinds.
        		subKindNames.clear();
                subKindNames.add(getResources().getString(R.string.in_new_skind));
                subKindIds.clear();
                subKindIds.add(-1 );
                int catIndex = kindSpinner.getSelectedItemPosition();
        		  
			  	loadSubKinds(catIndex);
			  	// Auto-opening needs the setting, a real kind (position 0 or more), at least three
			  	// sub-kinds, and an event other than the startup one.
			  	if  ( ( AppConfig.autoOpenSubKind ) &&  ( catIndex+1 ) >=1 && ( subKindAdapter.getCount () >=3 ) && (!initialKindSelect)){

	        		subKindSpinner.performClick();
	        	}
			  	initialKindSelect = false;
        	}
        }

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
        
    }; 
    private OnItemSelectedListener subKindSpinnerListener = new OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView adapter, View view, int index, long id) 
        {   
        	// Adding a sub-kind is allowed only while a kind is selected, because the new row
        	// needs a parent id.
        	if ( (index == -1) &&(kindSpinner.getSelectedItemPosition()>=0) )
        	{
        		if(AppConfig.vibrateEnabled)
        		{
					Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
					myVibrator.vibrate( AppConfig.vibrateDuration);
				}
        		LayoutInflater factory = LayoutInflater.from(InView.this); 
                final View skindView = factory.inflate(R.layout.datainput, null); 
                final EditText catInput = (EditText) skindView.findViewById(R.id.input);
                
                new AlertDialog.Builder(InView.this)
                .setTitle(getString (R.string.in_new_skind) )
                .setView(skindView)
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() 
                    { 
                        public void onClick (final DialogInterface dialog,final int which ) 
                        { 
                            if ( AppUtils.isEmpty ( catInput.getText ().toString () ) ) 
                            {	                    			                    			
                            	DialogUtilis.showAlert(InView.this,getString(R.string.alert_title),getString(R.string.msg_addnull));
                            	subKindSpinner.restoreSelection();
                            }
                            else 
                            {
                                Integer index = 0;
                                // The parent id is kindIds at position+1 because of the sentinel.
                                // After loadSubKinds, the last entry is selected.
                                dbHelper.insertIncomeSubKind(kindIds.get(kindSpinner.getSelectedItemPosition()+1),catInput.getText().toString());
                                loadSubKinds(kindSpinner.getSelectedItemPosition());
                                subKindSpinner.setSelection(subKindSpinner.getCount()-1);
                            } 
                        }
                    })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog,int whichButton) 
                    {
                    	subKindSpinner.restoreSelection();
                    }
                }).show();
        	}
        }
        
        public void onNothingSelected(AdapterView adapter) 
        {
        }
    }; 
    
    /**
     * Selection index -1 opens a dialog that creates an account from three text fields and a
     * four-entry type spinner.
     */
    private OnItemSelectedListener accountSpinnerListener = new OnItemSelectedListener(){
        public void onItemSelected(AdapterView adapter, View view, int index, long id) 
        {   
        	if ( index == -1 ) {
        		if(AppConfig.vibrateEnabled)
        		{
					Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
					myVibrator.vibrate( AppConfig.vibrateDuration);
				}
        		
                LayoutInflater factory = LayoutInflater.from(InView.this); 
                final View accView = factory.inflate(R.layout.accinput, null); 
                final EditText input = (EditText) accView.findViewById(R.id.a_input1);
                final EditText rate = (EditText) accView.findViewById(R.id.a_input2);
                final EditText name = (EditText) accView.findViewById(R.id.a_input3);
                
                String[] account_type = new String[] 
				{
						getResources().getString(R.string.account_type1),
						getResources().getString(R.string.account_type2),
						getResources().getString(R.string.account_type3),
						getResources().getString(R.string.account_type4)
				};
                final Spinner mySpinner = (Spinner) accView.findViewById(R.id.a_type);
                accountTypeAdapter = new ArrayAdapter<String>(InView.this,android.R.layout.simple_spinner_item, account_type);
                accountTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mySpinner.setAdapter(accountTypeAdapter);			                
                
                new AlertDialog.Builder(InView.this).setTitle(getString (R.string.acc_add)).setView(accView).setPositiveButton
                ("OK", new DialogInterface.OnClickListener() 
                { 
                    public void onClick (final DialogInterface dialog,final int which ) 
                    { 
                        if ( AppUtils.isEmpty (input.getText ().toString() ) )
                        {
							DialogUtilis.showAlert(InView.this,getString(R.string.alert_title),getString(R.string.in_account_hint));
                            accountSpinner.restoreSelection();
                        		
                        }
                        else 
                        { 
                            Integer index = 0;
                            // The type is stored as the spinner position plus one, "1" to "4", and
                            // the last argument is always "0". An empty first field is rejected
                            // above with the in_account_hint message.
                            dbHelper.addAccount(input.getText().toString() ,
                                rate.getText().toString(),
                                name.getText().toString(),Integer.toString(mySpinner.getSelectedItemPosition()+1)	,"0");
                            SQLiteDatabase db = dbHelper.getDatabase();
                            accountCursor = db.rawQuery("select * from acc_table order by accsort desc" , null );
                            // All five account lists are cleared and refilled together. Labels
                            // built here put two extra spaces before the balance text.
                            accountNames.clear();              
              				accountMoneys.clear();
              				accountRates.clear();
              				accountIds.clear();
            				accountIconNames.clear();
            				accountNames.add(getResources().getString(R.string.in_new_account));
            				accountIds.add(-1);
            				accountMoneys.add( AppConfig.toFloat("-1" ) );
            				if (accountCursor.moveToFirst()) {
               					do 
               					{
               						String rate = "";
               						String money = "";
               						if(AppConfig.showRate) rate = "(" +accountCursor.getString(2) + ":1)," ;
               						
               						if( !AppConfig.hideBalance ) money = "  " +AppConfig.currencySymbol+ AppConfig.formatNumber("" ,accountCursor.getFloat(4));
               						
               						accountNames.add(accountCursor.getString(1) + rate + "  " + money);     
               						accountIds.add(accountCursor.getInt(0));
               						accountMoneys.add(accountCursor.getFloat(4));	
               						accountRates.add(accountCursor.getString(2));
               						if(!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0")) accountIconNames.add(accountCursor.getString(6));
               						else accountIconNames.add("m1");
               						index++;               						
               					} 
               					while (accountCursor.moveToNext());
               				}
               				accountCursor.close();
               				db.close();
                            
	   						List<String> slist = new ArrayList<String>();
	   		                List<Integer> resIds = new ArrayList<Integer>();
	   		                
	   				        for(String face : accountIconNames){
	   				        	resIds.add(AppUtils.getDrawableId(InView.this, face));
	   				        }
	   				        for (int i=1;i<accountNames.size();i++)
	   				        	slist.add( accountNames.get(i));
	   	                	accountAdapter = new ChoiceAdapter(
	                           InView.this,
	                           slist,
	                           resIds
	                     );
							accountSpinner.setAdapter(
								accountAdapter
	                        );
                            // Selects the last account row in accsort order.
                            accountSpinner.setSelection(index-1);
                        }
                    }
                }
                ).setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog,int whichButton) 
                    {                          
                    	accountSpinner.restoreSelection();
                    }
                }).show();   
        	}
        }

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
        
    }; 
    private OnItemSelectedListener itemSpinnerListener = new OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView adapter, View view, int index, long id) {
        	
        	// Same add flow as kinds, without icons. Items are re-queried by rev1 descending and
        	// the last row is selected.
        	if ( index == -1 ) {
        		if(AppConfig.vibrateEnabled)
        		{
					Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
					myVibrator.vibrate( AppConfig.vibrateDuration);
				}
        		LayoutInflater factory = LayoutInflater.from(InView.this); 
                final View itemView = factory.inflate(R.layout.datainput, null); 
                final EditText itemInput = (EditText) itemView.findViewById(R.id.input);
                new AlertDialog.Builder(InView.this)
                .setTitle(getString (R.string.in_new_item) )
                .setView(itemView)
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() { 
                        public void onClick (final DialogInterface dialog,final int which ) { 
                            if ( AppUtils.isEmpty ( itemInput.getText ().toString () ) ) {	                    			                    			
                            	DialogUtilis.showAlert(InView.this,getString(R.string.alert_title),getString(R.string.msg_addnull));
                            	itemSpinner.restoreSelection();
                            }
                            else {
                                Integer index = 0;
                                dbHelper.addItem(itemInput.getText().toString());
                                SQLiteDatabase db = dbHelper.getDatabase();
                                itemCursor = db.rawQuery("select * from item_table order by rev1 desc" , null );
                                itemNames.clear();
                                itemNames.add(getResources().getString(R.string.in_new_item));
                                itemIds.clear();
                                itemIds.add(-1);
                                if (itemCursor.moveToFirst()) {
                                    do {
                                        itemNames.add(itemCursor.getString(1));
										itemIds.add(itemCursor.getInt(0));
                                        index++;
                                    } while (itemCursor.moveToNext());
                                }
                                itemCursor.close();
                                
                                List<String> slist2 = new ArrayList<String>();
                				List<Integer> iconList2 = new ArrayList<Integer>();
                				
                				   for (int i=1;i<itemNames.size();i++){
                					   slist2.add(itemNames.get(i));
                					   iconList2.add(AppUtils.getDrawableId(InView.this, "item"));
                					   }
                				itemAdapter = new ChoiceAdapter(
                           		InView.this,
                           		slist2,
                           		iconList2
                            );
                                itemSpinner.setAdapter(
                                itemAdapter
                            );
                                itemSpinner.setSelection(index-1);
                                
                            } 
                        }
                    })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog,int whichButton) 
                    {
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
     * Opens the calculator on the tapped EditText, giving CalculatorPopup this activity's intent.
     */
    private OnClickListener moneyClickListener =new OnClickListener  () 
    {  
        @Override
        public void onClick(View v) 
        {
        	
        	if(AppConfig.vibrateEnabled)
			{
				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( AppConfig.vibrateDuration);
			}	        		
        	CalculatorPopup.resultIntent = intent;
    		CalculatorPopup.showCalculatorFor(InView.this,(EditText) v);
        }
    };
    
    /**
     * Scrolls down by 10000 px, which ScrollView clamps to its end, when remark or invoice is
     * tapped.
     */
    private OnClickListener clickScrollListener =new OnClickListener  () 
    {  
        @Override
        public void onClick(View v) 
        {
        	scrollView.scrollBy(0, 10000); 
        }
    };
    private OnFocusChangeListener focusScrollListener = new OnFocusChangeListener() 
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus) 
        {
        	
        	// Same scroll, run on both gaining and losing focus.
        	scrollView.scrollBy(0, 10000); 
        }
    };
    /**
     * Starts CalcView with kind "1" under request 122; the number it returns is written into the
     * invoice field.
     */
    private OnClickListener calcClickListener =new OnClickListener  () 
    {  
        @Override
        public void onClick(View v) 
        {
        	if(AppConfig.vibrateEnabled)
			{
				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( AppConfig.vibrateDuration);
			}
        	Intent intent=new Intent();
			intent.setClass(InView.this, CalcView.class);
			Bundle bundle=new Bundle();
			bundle.putString("kind", "1");
			intent.putExtras(bundle);
			startActivityForResult(intent, 122);
        }
    };
    /**
     * The picker opens on the last chosen date. onDateSet stores the zero-based month and writes
     * year/MM/DD text.
     */
    private OnClickListener dateClickListener =new OnClickListener  () 
    {  
        @Override
        public void onClick(View v) 
        {
			new DatePickerDialog(
            	InView.this, 
                new DatePickerDialog.OnDateSetListener() 
                {
                    @Override
                    public void onDateSet
                    (
                        DatePicker view,
                        int year,
                        int month,
                        int day
                    ) 
                    {
                        selectedYear = year;
                        selectedMonth = month;
                        selectedDay = day;
                        dateEdit.setText(year + "/" + padTwoDigits (month+1) +"/"+ padTwoDigits (day) );
                    }
                },
                selectedYear,
                selectedMonth,
                selectedDay
            ).show();
        }
    };
    
    /**
     * Starts an image content picker under request 1010; onActivityResult turns the returned URI
     * into a file path.
     */
    private OnClickListener photoPickListener =new OnClickListener  () 
    {  
        @Override
        public void onClick(View v) 
        {
        	if(AppConfig.vibrateEnabled)
			{
				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( AppConfig.vibrateDuration);
			}
        	
        	Intent intent = new Intent(); 
        	intent.setType("image/*");
        	intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1010);  
        }
    };
    private OnClickListener voiceClickListener =new OnClickListener  () 
    {  
        @Override
        public void onClick(View v) 
        {
        	if(AppConfig.vibrateEnabled)
			{
				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( AppConfig.vibrateDuration);
			}
        	startVoiceInput();
        }
    };
    
    /**
     * Passes the current coordinates, if any, to CashMap. Request 10005 brings back the picked
     * position.
     */
    private OnClickListener mapClickListener =new OnClickListener  () 
    {  
        @Override
        public void onClick(View v) 
        {
        	if(AppConfig.vibrateEnabled)
			{
				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( AppConfig.vibrateDuration);
			}
                	
        	Intent intent = new Intent(); 
        	
     
        	intent.setClass(InView.this,CashMap.class);	
        	
        	if(gpsLatLng!=null)
        	{
                intent.putExtra("Bundle_GPS_Lat", gpsLatLng.latitude);
                intent.putExtra("Bundle_GPS_Lon", gpsLatLng.longitude);  
        	}
        	startActivityForResult(intent, 10005);
           
        }
    };
    
    /**
     * One listener serves all three buttons, told apart by identity. Cancel stops location updates
     * and returns RESULT_CANCELED. Either save button goes through trySave, which passes the view
     * on so saveRecord can choose between finishing and resetting.
     */
    private OnClickListener saveClickListener =new OnClickListener  () {  
        @Override
        public void onClick(View v) {
        	if(AppConfig.vibrateEnabled)
			{
				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( AppConfig.vibrateDuration);
			}
        	if (v == cancelButton ){
        		if(AppConfig.gpsEnabled && locationManager!=null)
        		{	        			
        			locationManager.removeUpdates(locationListener);
        			
        		}
	        	setResult(RESULT_CANCELED,intent);
	        	finish();
        	} 
        	else if ( ( v == saveButton ) || ( v == saveNewButton ) ){
              	trySave(v);	                
        	}
        }
    };
    /**
     * Choice between camera and album. The camera branch builds a timestamped file and crop
     * target, stores them in the static path fields and passes photoPath to ImageUtils.openCamera.
     * The album branch only prepares the crop target, because the source path arrives later in
     * onActivityResult.
     */
    private OnClickListener photoMenuListener =new OnClickListener  () {  
        @Override
        public void onClick(View v) {
        	if(AppConfig.vibrateEnabled)
			{
				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( AppConfig.vibrateDuration);
			}
        	  List<String> items = new ArrayList<String>();
              items.add(getResources().getString(R.string.menu_camera));
              items.add(getResources().getString(R.string.menu_album));
        	
              CharSequence[] items1 = items.toArray(new String[items.size()]);

              AlertDialog.Builder builder = new AlertDialog.Builder(InView.this);

              builder.setSingleChoiceItems(items1,0, new  DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.cancel();

                      if(which==0)
                      {

                    	  Intent intent = new  Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    	  	// Names take the form valneria_<millis>.jpg, with _catch.jpg added for
                    	  	// the crop target. The folder is created on first use.
                    	  	String path = Environment.getExternalStorageDirectory() +"/valneria/valneria_"+String.valueOf(System.currentTimeMillis());
                        	String catchPath = path + "_catch.jpg";
                        	String filename = path + ".jpg";
                    		File folder = new File(Environment.getExternalStorageDirectory() +"/valneria");
                        	folder.mkdir();
                        	File fullPath = new File(filename);
                        	photoUri = Uri.fromFile(fullPath);
                        	photoPath = fullPath.getPath();
                        	catchPhotoPath = catchPath;
                        	ImageUtils.openCamera(InView.this,photoPath);

                      }
                      else if(which==1)
                      {
                         
                    	  	String path = Environment.getExternalStorageDirectory() +"/valneria/valneria_"+String.valueOf(System.currentTimeMillis());
                        	String catchPath = path + "_catch.jpg";
                        	catchPhotoPath = catchPath;
                        	ImageUtils.openAlbum(InView.this);
                      }
                  }
              });

              AlertDialog alert = builder.create();

              alert.show();
        }
    };
    
    /**
     * Long press offers viewing or removing the photo. Viewing with an empty photoFile shows the
     * photo error instead. Removing clears photoFile, so the record is saved without a photo.
     * Returning true marks the long click as handled.
     */
    private OnLongClickListener photoLongClickListener =new OnLongClickListener  () {  
        @Override
        public boolean onLongClick(View v) {
        	
        	 List<String> items = new ArrayList<String>();
             items.add(getResources().getString(R.string.main_menu9_1));
             items.add(getResources().getString(R.string.main_menu9_2));
       	
             CharSequence[] items1 = items.toArray(new String[items.size()]);

             AlertDialog.Builder builder = new AlertDialog.Builder(InView.this);

             builder.setSingleChoiceItems(items1,0, new  DialogInterface.OnClickListener() {

                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.cancel();

                     if(which==0)
                     {
                    	 if(photoFile.equalsIgnoreCase("")){                    	
                    		 	AppConfig.showMessage(InView.this, getResources().getString(R.string.photoerror), false);
                         		return;
                            }
                            try {
                            	Intent intent = new Intent(); 
                            	intent.setType("image/*");
                            	intent.setAction(Intent.ACTION_VIEW);
                            	// Opens the saved file in an external viewer; any launch failure
                            	// shows the photo error message.
                            	intent.setDataAndType(Uri.fromFile(new File(photoFile)), "image/*");
                            	startActivityForResult(intent, 8000);
                                
                            }catch(Exception e) {
                            	AppConfig.showMessage(InView.this, getResources().getString(R.string.photoerror), false);
                            }
                     }
                     if(which==1)
                     {
                    	 photoFile = "";
                    	 photoView.setImageResource(R.drawable.coolpix);
                     }
                 }
             });
             builder.setTitle(getResources().getString(R.string.main_menu9_title)); 

             builder.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {

                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                 }
             });
            
             AlertDialog alert = builder.create();

             alert.show();
        	return true;
        }
    };
    
    
    /**
     * Shows a themed custom dialog of ten icon choices for the add-kind dialog. The dialog and
     * icon views are fields of this listener so iconSelectListener can compare clicks against them
     * and dismiss the dialog.
     */
    private OnClickListener kindIconClickListener=new OnClickListener  () {  
        @Override
        public void onClick(View v) {
        	if(AppConfig.vibrateEnabled)
			{
				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( AppConfig.vibrateDuration);
			}
        	LayoutInflater inflater = LayoutInflater.from(InView.this);
        	View dialogView = inflater.inflate(R.layout.kindicon_in,
        			null);
        		kindIcon1 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind1);
        		kindIcon2 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind2);
        		kindIcon3 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind3);
        		kindIcon4 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind4);
        		kindIcon5 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind5);
        		kindIcon6 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind6);
        		kindIcon7 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind7);
        		kindIcon8 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind8);
        		kindIcon9 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind9);
        		kindIcon99 = (ImageView) dialogView
                        .findViewById(R.id.preIcon_in_kind99);
		                 
		        kindIcon1.setOnClickListener(iconSelectListener);
		        kindIcon2.setOnClickListener(iconSelectListener);
		        kindIcon3.setOnClickListener(iconSelectListener);
		        kindIcon4.setOnClickListener(iconSelectListener);
		        kindIcon5.setOnClickListener(iconSelectListener);
		        kindIcon6.setOnClickListener(iconSelectListener);
		        kindIcon7.setOnClickListener(iconSelectListener);
		        kindIcon8.setOnClickListener(iconSelectListener);
		        kindIcon9.setOnClickListener(iconSelectListener);
		        kindIcon99.setOnClickListener(iconSelectListener);
		                
		        ThemeLib themeLib = new ThemeLib(InView.this);
		        RelativeLayout topLayout=(RelativeLayout) dialogView
		        .findViewById(R.id.top);
		        topLayout.setBackgroundResource(themeLib.getResId( ThemeLib.EBgMode.DlgTopBG)); 		
		
		        builder = new AlertDialog.Builder(InView.this);
				// Custom-style dialog with no title, a transparent window and a 0.7 dim behind it.
				dialog = new Dialog(InView.this,R.style.NewDialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(dialogView);	
				WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
				lp.dimAmount=0.7f;
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.show();
        }

		private AlertDialog.Builder builder;
        private Dialog dialog;	
    	private ImageView kindIcon1;
    	private ImageView kindIcon2;
    	private ImageView kindIcon3;
    	private ImageView kindIcon4;
    	private ImageView kindIcon5;
    	private ImageView kindIcon6;
    	private ImageView kindIcon7;
    	private ImageView kindIcon8;
    	private ImageView kindIcon9;
    	private ImageView kindIcon99;       
        // Matches the clicked view to an icon by identity. Name and drawable must correspond, e.g.
        // kindIcon3 sets "i3" and R.drawable.i3, because the stored name is later resolved back to
        // a drawable through getDrawableId.
        private OnClickListener iconSelectListener =new OnClickListener  () {  
            @Override
            public void onClick(View v) {
            	if(AppConfig.vibrateEnabled)
    			{
    				Vibrator myVibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
    				myVibrator.vibrate( AppConfig.vibrateDuration);
    			}
            	
            	if(v==kindIcon1){
            		kindIconName = "i1";
            		kindIconView.setImageResource(R.drawable.i1);
            	}
            	if(v==kindIcon2){
            		kindIconName = "i2";
            		kindIconView.setImageResource(R.drawable.i2);
            	}
            	if(v==kindIcon3){
            		kindIconName = "i3";
            		kindIconView.setImageResource(R.drawable.i3);
            	}
            	if(v==kindIcon4){
            		kindIconName = "i4";
            		kindIconView.setImageResource(R.drawable.i4);
            	}
            	if(v==kindIcon5){
            		kindIconName = "i5";
            		kindIconView.setImageResource(R.drawable.i5);
            	}
            	if(v==kindIcon6){
            		kindIconName = "i6";
            		kindIconView.setImageResource(R.drawable.i6);
            	}
            	if(v==kindIcon7){
            		kindIconName = "i7";
            		kindIconView.setImageResource(R.drawable.i7);
            	}
            	if(v==kindIcon8){
            		kindIconName = "i8";
            		kindIconView.setImageResource(R.drawable.i8);
            	}
            	if(v==kindIcon9){
            		kindIconName = "i9";
            		kindIconView.setImageResource(R.drawable.i9);
            	}
            	if(v==kindIcon99){
            		kindIconName = "i99";
            		kindIconView.setImageResource(R.drawable.i99);
            	}			       	
            	// Dismisses the icon picker held by kindIconClickListener; the add-kind dialog
            	// stays open.
            	dialog.dismiss();
            	 
            }
        };
        
    };
    
    /**
     * Checks run in order and stop at the first failure: kind, sub-kind (also rejected when
     * subKindIds holds only the sentinel, meaning the kind has no sub-kinds), account, item, then
     * validateSelections. Only an amount text of exactly "0" asks for confirmation; "0.0" or "00"
     * saves directly.
     */
    private void trySave(View v)
    {
    	if(kindSpinner.getSelectedItemPosition()==-1) {AppConfig.showMessage(this,getResources().getString(R.string.in_hint2), false);}
        else {
            if((subKindSpinner.getSelectedItemPosition()==-1) ||(subKindIds.size()<=1) )
            {AppConfig.showMessage(this,getResources().getString(R.string.in_hint3), false);}
            else {
                if(accountSpinner.getSelectedItemPosition()==-1) {AppConfig.showMessage(this,getResources().getString(R.string.in_hint4), false);}
                else {
                    if(itemSpinner.getSelectedItemPosition()==-1) {AppConfig.showMessage(this,getResources().getString(R.string.in_hint5), false);}	                                   
                    else 		{
                    	
                    	if(!validateSelections()) return;
                    	
                    	if(moneyEdit.getText().toString().equalsIgnoreCase("0")){
                    		
                    		DialogUtilis.showConfirm(InView.this,getString(R.string.alert_title),getString(R.string.msg_money_zero), new DialogUtilis.ConfirmCallback()
                    		{

								@Override
								public void onConfirm(boolean confirm) {
									// Saves only on confirmation; otherwise the form stays as it
									// is.
									if(confirm) saveRecord(v);
								}
                    			
                    		});
                    		
                    	}
                    	else
                    		saveRecord(v);                    	
                    }
                }
            }
        }
    }
    
    /**
     * Turns each spinner position into a list index (position + 1). It rejects an index past the
     * end of its id list, where spinner and lists disagree, and an id below zero, which is the
     * sentinel. Only the first failing check shows a message. Example: position -1 gives index 0
     * and id -1, so the add-first message appears.
     */
    private boolean validateSelections()
    {
    	boolean success= true;  
    	
    	int kindId = kindSpinner.getSelectedItemPosition()+1;
    	int subKindId = subKindSpinner.getSelectedItemPosition()+1;
    	int accountId = accountSpinner.getSelectedItemPosition()+1;
    	int itemId = itemSpinner.getSelectedItemPosition()+1;
    	
    	if(kindId >= kindIds.size())
    	{
			AppConfig.showMessage(InView.this, getString(R.string.plz_rechoice_kind), false);
    		success=false;
    	}
    	else if(subKindId  >= subKindIds.size())
    	{
			AppConfig.showMessage(InView.this, getString(R.string.plz_rechoice_subkind), false);
    		success=false;
    	}
    	else if(accountId >= accountIds.size())
    	{
			AppConfig.showMessage(InView.this, getString(R.string.plz_rechoice_account), false);
    		success=false;
    	}
    	else if(itemId >= itemIds.size())
    	{
			AppConfig.showMessage(InView.this, getString(R.string.plz_rechoice_item), false);
    		success=false;			
    	}
    	else if(kindIds.get(kindId)<0)
    	{
			AppConfig.showMessage(InView.this, getString(R.string.plz_add_kind), false);
    		success=false;	
    	}
    	else if(subKindIds.get(subKindId)<0)
    	{
			AppConfig.showMessage(InView.this, getString(R.string.plz_add_subkind), false);
    		success=false;
    	}
    	else if(accountIds.get(accountId)<0)
    	{
			AppConfig.showMessage(InView.this, getString(R.string.plz_add_account), false);
    		success=false;
    	}
    	else if(itemIds.get(itemId)<0)
    	{
			AppConfig.showMessage(InView.this, getString(R.string.plz_add_item), false);
    		success=false;	
    	}
    	
    	return success;   	
    }
    
    /**
     * Writes the form into the result intent, adjusts balances, refreshes the account lists, then
     * reads the extras back as strings for the database call. This order means the ids are read
     * from the lists before they are rebuilt.
     */
    private void saveRecord(View v){
    	intent.putExtra("_ID",recordId);
        intent.putExtra("Money",moneyEdit.getText().toString());
        intent.putExtra("Date",dateEdit.getText().toString());
        intent.putExtra("Kind",kindIds.get(kindSpinner.getSelectedItemPosition()+1));
        intent.putExtra("Kinds",subKindIds.get(subKindSpinner.getSelectedItemPosition()+1));
        intent.putExtra("AccountDialog",accountIds.get(accountSpinner.getSelectedItemPosition()+1));
        intent.putExtra("Remark",remarkEdit.getText().toString());
        
        intent.putExtra("Invoice",invoiceEdit.getText().toString());
        
        intent.putExtra("Item",itemIds.get(itemSpinner.getSelectedItemPosition()+1));
        intent.putExtra("Photo",photoFile); 
        // accountRates has no sentinel, so the spinner position is used without adding one.
        intent.putExtra("Rate",accountRates.get(accountSpinner.getSelectedItemPosition()));                   
      
        // Updates stop here so a late fix cannot change what is saved. The GPS extra prefers
        // gpsLatLng, then currentPoint, else empty, in "lat , lon" form.
        if(AppConfig.gpsEnabled)
        {
        	if(locationManager!=null)
        		locationManager.removeUpdates(locationListener);
        	
        }
        else 
        	intent.putExtra("GPS","");     	
        if(gpsLatLng!=null)
        {
        	double latitude = gpsLatLng.latitude;
    		double longitude = gpsLatLng.longitude;
        	intent.putExtra("GPS",Double.toString(latitude) + " , " + Double.toString(longitude));    		
        }
        else
        {
        	if(currentPoint!=null)
        	{
        		double latitude = currentPoint.getLatitudeE6() / 1E6;
        		double longitude = currentPoint.getLongitudeE6() / 1E6;
            	intent.putExtra("GPS",Double.toString(latitude) + " , " + Double.toString(longitude));            		                 	
        	}
        	else
            	intent.putExtra("GPS","");
        }
       
        // Edit mode first takes the old amount off the old account and writes the result back into
        // accountMoneys too, so the addition below starts from the reduced balance when the same
        // account is kept. Example: balance 500, old amount 100, new amount 150: 500-100=400, then
        // 400+150=550.
        if (mode != null)
        {       
        	float removeMoney  = accountMoneys.get(AppConfig.indexOf(accountIds,oldAccountId));
            removeMoney = removeMoney - oldMoney;
	       	 dbHelper.updateField("acc_table",accountIds.get(AppConfig.indexOf(accountIds,oldAccountId)),"accMoney",Float.toString(removeMoney));	                     
            accountMoneys.set(AppConfig.indexOf(accountIds,oldAccountId),removeMoney);
        }
        // The typed amount is added to the selected account's cached balance (index position+1),
        // and the sum is written to accMoney.
        float accNewMoney = accountMoneys.get(accountSpinner.getSelectedItemPosition()+1);
        accNewMoney = accNewMoney + AppConfig.toFloat(moneyEdit.getText().toString());
        dbHelper.updateField("acc_table",accountIds.get(accountSpinner.getSelectedItemPosition()+1),"accMoney",Float.toString(accNewMoney));
        // Rebuilt from the table so account labels and cached balances reflect the update just
        // written.
        accountNames.clear();
        accountIds.clear();
        accountMoneys.clear();
        accountRates.clear();
        accountIconNames.clear();
        accountNames.add(getResources().getString(R.string.in_new_account));
        accountIds.add(-1);
        accountMoneys.add( AppConfig.toFloat("-1" ) );
        SQLiteDatabase db = dbHelper.getDatabase();
        accountCursor = db.rawQuery("select * from acc_table order by accsort desc" , null );
        if (accountCursor.moveToFirst()) {                                
            do {
					String rate = "";
					String money = "";
					if(AppConfig.showRate) rate = "(" +accountCursor.getString(2) + ":1)," ;
					
					if( !AppConfig.hideBalance ) money = "  " + AppConfig.currencySymbol + AppConfig.formatNumber("" ,accountCursor.getFloat(4));
					
					accountNames.add(accountCursor.getString(1) + rate + money);
					
                    accountIds.add(accountCursor.getInt(0));
                    
                    accountMoneys.add(accountCursor.getFloat(4));
                    accountRates.add(accountCursor.getString(2));
                    if(!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0")) accountIconNames.add(accountCursor.getString(6));
					else accountIconNames.add("m1");
            } while (accountCursor.moveToNext());                        
        }
        accountCursor.close();
        db.close();
        
        // Ids were stored as int extras and come back through getInt, then become decimal strings
        // for DatabaseHelper.
        Bundle localBundle = intent.getExtras();   
        String recordId = localBundle.getString("_ID");
        String Money = localBundle.getString("Money");
        String date = localBundle.getString("Date");
        String catInId = Integer.toString(localBundle.getInt("Kind"));
        String subCatInId = Integer.toString(localBundle.getInt("Kinds"));
        String accountId = Integer.toString(localBundle.getInt("AccountDialog"));
        String remark = localBundle.getString("Remark");
        String itemId = Integer.toString(localBundle.getInt("Item"));
        String photo = localBundle.getString("Photo");
        String gps = localBundle.getString("GPS");
        String invoice = localBundle.getString("Invoice");
        String rate = localBundle.getString("Rate");	
        if ( mode != null ) 
        {
        	 try {
        		 // Besides the record date, DateUtils.getDateString(1) is passed as well. Success
        		 // and failure each show a message, and the flow continues either way.
        		 dbHelper.updateRecord( recordId,Money,date,catInId,subCatInId,accountId,remark,itemId,DateUtils.getDateString(1),photo,invoice,gps,address,rate);	                            
        		 AppConfig.showMessage(InView.this, getResources().getString(R.string.in_edit_hint1), false);
        	 }catch ( Exception e ) {
	                 	    AppConfig.showMessage(InView.this, getResources().getString(R.string.in_edit_hint2), false);
	                 	} 
        }
        else {
        	try {
        		dbHelper.insertRecord(
				            	Money, date, 
				            	catInId, subCatInId, accountId,
				                remark, itemId, DateUtils.getDateString(1),
				                photo,invoice,gps,address,"0",rate
                      	);                                                        	
        		showToast(InView.this,getResources().getString(R.string.in_add_hint1),false);  	           
        	}
        	catch ( Exception e ) 
        	{
        		showToast(InView.this,getResources().getString(R.string.in_add_hint2),false);
        	} 
        }	                  	
        
        // Current epoch milliseconds; the GMT calendar does not change this value, since
        // Date.getTime does not depend on the time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));   
    	long now = cal.getTime().getTime();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InView.this);
    	String uriString = String.valueOf(sp.getString("keyOutRing", ""));
        Boolean ringDef = sp.getBoolean("keyOutDef", false);
        
        
		SharedPreferences.Editor editor = sp.edit();
        editor.putLong("keyLastTrack", now);
        editor.commit();
        
        // keyOutDef false plays the bundled ring1; true plays the URI stored in keyOutRing, and
        // any failure is ignored.
        if ( !ringDef )
        {
			AppConfig.playRingtone(InView.this, R.raw.ring1, Uri.parse(""));
		}
		else
		{
			try
			{
				AppConfig.playRingtone(InView.this, -1 , Uri.parse(uriString));
			}
			catch ( Exception e ) 
			{
				
			}
		}
        
        // Save finishes with RESULT_OK and the filled intent. Save-and-new clears amount and
        // remark, keeps the other choices and refreshes the account spinner.
        if(v==saveButton)
        {
        	setResult(RESULT_OK ,intent);
        	finish();
        }
        else
        {
        	moneyEdit.setText("0");
        	remarkEdit.setText("");
        	reloadAccounts();
        	accountAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Adds a leading zero to single-character values: 7 becomes "07", 12 stays "12".
     */
    private String padTwoDigits (final int n) 
    {
        String r = "" + n;
        if (r.length () == 1) {
        	r = "0" + r;
        }

        return r;
    }
    /**
     * Branches are independent ifs, each requiring RESULT_OK, so the request codes must stay
     * distinct. Codes handled: 1234 voice, 121 amount, 122 invoice, 1010 picked image, 1009
     * camera, 11 crop of photoPath, 12 album image, 5 cropped image, 10005 map position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
      if (requestCode == 1234 && resultCode == RESULT_OK) 
      {
          // Candidates are copied into voiceResults so the dialog callback can look up the chosen
          // one. The choice is appended to the remark text with no separator.
          ArrayList<String> suggestedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          voiceResults.clear();
          for (int i = 0; i < suggestedWords.size(); i++) {
            voiceResults.add(suggestedWords.get(i));
          }
          CharSequence[] items1 = voiceResults.toArray(new String[voiceResults.size()]);

          AlertDialog.Builder builder = new AlertDialog.Builder(InView.this);

          builder.setSingleChoiceItems(items1,-1, new  DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
            	  remarkEdit.setText(remarkEdit.getText() + voiceResults.get(which));
                  dialog.cancel();

              }
          });

          builder.setTitle(getResources().getString(R.string.in_selectvoice));

          builder.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
              }
          });
          AlertDialog alert = builder.create();

          alert.show();
          
      }
      if (requestCode == 121 && resultCode == RESULT_OK) 
      {
    	  String number = data.getExtras().getString("Number");
    	  moneyEdit.setText(number);
      }
      
      if (requestCode == 122 && resultCode == RESULT_OK) {
    	  String number = data.getExtras().getString("Number");
    	  invoiceEdit.setText(number);
      }
      
      if (requestCode == 1010 && resultCode == RESULT_OK)
      {
    	  Uri uri = data.getData();
          // Content URIs are resolved through the media store DATA column; any other URI is used
          // as a plain path.
          if(uri.toString().indexOf("content://")>=0)
          {
              photoFile = getPathFromUri(uri);
          }
          else
          {
              photoFile = uri.getPath();
          }
          
          Bitmap bm = AppConfig.loadBitmap(photoFile);
          photoView.setImageBitmap(bm);
         
      }
      // Camera result. With extras, photoUri's path is used; without, photoPath. Both name the
      // file created in photoMenuListener. Null data falls back to photoUri, and a failure shows
      // the camera error message.
      if (requestCode == 1009&&resultCode == RESULT_OK)
      {
        ContentResolver  cr= getContentResolver();
        
        if(data!= null)
        {
        	if(data.getExtras()!=null) 
        	{
        		photoFile =photoUri.getPath();
        		Bitmap bm = AppConfig.loadBitmap(photoUri.getPath());
            	photoView.setImageBitmap(bm);
        	}
        	else
        	{
        		photoFile = photoPath;
        		Bitmap bm = AppConfig.loadBitmap(photoUri.getPath());
            	photoView.setImageBitmap(bm);
        	}
        	        
        } 
        else 
        {
        	try
            {
	        	
	        	photoFile = photoUri.getPath();
	        	Bitmap bm = AppConfig.loadBitmap(photoUri.getPath());
	        	photoView.setImageBitmap(bm);	        	
            }
            catch(Exception e)
            {
            	
            	AppConfig.showMessage(InView.this,getResources().getString(R.string.out_dc_err),false); 
            }
        	 
        } 
        

      }
      if ( requestCode == 11 && resultCode==RESULT_OK)
      { 		
  		ImageUtils.cropImage(InView.this,photoPath,catchPhotoPath);
      }
  	
  	if(requestCode == 12 && resultCode==RESULT_OK)
  	{
  		// The picked image becomes both photoFile and the crop source. A fresh timestamped crop
  		// target is then made; an unresolved path shows the album error toast instead.
  		photoFile = ImageUtils.getPathFromUri(InView.this, data.getData()) ;	
  		photoPath = ImageUtils.getPathFromUri(InView.this, data.getData());
  		if(!AppUtils.isEmpty(photoPath))
  		{
  			String path = Environment.getExternalStorageDirectory() +"/valneria/valneria_"+String.valueOf(System.currentTimeMillis());
     		String catchPath = path + "_catch.jpg";
     		File folder = new File(Environment.getExternalStorageDirectory() +"/valneria");
         	folder.mkdir();   	
     		catchPhotoPath = catchPath;    
     		ImageUtils.cropImage(InView.this,photoPath,catchPhotoPath);
  		}
  		else
  			AppUtils.showToast(InView.this, getString(R.string.msg_album_err));
  	}
  	
  	// The cropped file at catchPhotoPath becomes the record's photo.
  	if(requestCode == 5 && resultCode==RESULT_OK)
  	{
  		
  			photoFile = catchPhotoPath;   
  			Bitmap bm = AppConfig.loadBitmap(catchPhotoPath);
  			photoView.setImageBitmap(bm);
  	}
  	
  	// A map pick replaces gpsLatLng, so saveRecord sends these coordinates, and starts an address
  	// lookup. The fallback text here uses "," without spaces.
  	if(requestCode == 10005 && resultCode == RESULT_OK)
  	{
  		double latitude=data.getExtras().getDouble("Bundle_GPS_Lat");
  	    double longitude=data.getExtras().getDouble("Bundle_GPS_Lon");
  	    gpsLatLng = new LatLng(latitude,longitude);
        intent.putExtra("GPS",Double.toString(latitude) + " , " + Double.toString(longitude));

        AddressLookup.lookup(new LatLng(latitude,longitude), new AddressLookup.AddressCallback(){

			@Override
			public void onAddress(boolean success, String buffer) {
				
				if(success)
				{
					address = buffer;
					locationView.setText(buffer);
				}
				else
				{
		        	locationView.setText(Double.toString(latitude) + "," + Double.toString(longitude));	
				}
				
			}
        	
        });
  	}
  	
      super.onActivityResult(requestCode, resultCode, data);
      
    }
	/**
	 * Starts free-form speech recognition under request 1234. If the start fails, a message is
	 * shown.
	 */
	private void startVoiceInput() 
    {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      try 
      {
    	  intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
          intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.soft_voicetxt)); 
          startActivityForResult(intent, 1234);
        
      } 
      catch (Exception e) 
      {
    	AppConfig.showMessage(InView.this,getResources().getString(R.string.soft_voice),true);
      }
    }
	
	/**
	 * true gives a long toast, false a short one.
	 */
	public static void showToast(Context context,String msg,boolean 
			appConfigDebugLog) 
	{
		if(appConfigDebugLog)
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
    /**
     * Reads the DATA column of the first row for the content URI, which is the file path recorded
     * by the media store.
     */
    public String getPathFromUri( final Uri contentUri ) 
    {
        final String[] proj = { MediaStore.Images.Media.DATA };
        final Cursor cursor = managedQuery( contentUri,proj,null,null,null );
        final int column_index = 
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    /**
     * Back, on its first press rather than a key repeat, acts like Cancel: stop updates, return
     * RESULT_CANCELED, finish, and report the key as handled. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {    
        boolean result = true;        
        if ((keyCode == KeyEvent.KEYCODE_BACK) 
                && event.getRepeatCount() == 0) 
        {
        	if(AppConfig.gpsEnabled && locationManager!=null)
    		{    			
    			locationManager.removeUpdates(locationListener);
    			
    		}
        	setResult(RESULT_CANCELED,intent);
        	finish();
        } 
        else 
        {
            result = super.onKeyDown(keyCode, event);
        }        
        return result;
        
    }    
  
    /**
     * Closes the database helper when the object is garbage-collected.
     */
    protected void finalize ()
    {
    	dbHelper.close ();
    }
    
	/**
	 * Stops location updates on every exit path. The widget update service starts only for
	 * launches without extras.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy(); 		
		if(locationManager!=null)
			locationManager.removeUpdates(locationListener);
		if(updateWidget)
		{
			startService(new Intent(this, widget2.UpdateService.class));
		}
		
	}
	
	/**
	 * Rebuilds account names, ids and icons and a new adapter, then restores the previous position
	 * and listener. The sentinel label here uses out_new_account.
	 */
	private void reloadAccounts()
	{
        	
		accountIconNames.clear();
		accountNames.clear();
		accountIds.clear();
		accountNames.add(getResources().getString(R.string.out_new_account));
		accountIds.add(-1);
	    SQLiteDatabase db = dbHelper.getDatabase();
	    accountCursor = db.rawQuery("select * from acc_table order by accsort desc" , null );
		if (accountCursor.moveToFirst()) 
		{
			do 
			{
				String rate = "";
				String money = "";
				if(AppConfig.showRate) rate = "(" +accountCursor.getString(2) + ":1)," ;
				
				if( !AppConfig.hideBalance ) money = "  " + AppConfig.currencySymbol + AppConfig.formatNumber("" ,accountCursor.getFloat(4));
				
				accountNames.add(accountCursor.getString(1) + rate + money);     
				accountIds.add(accountCursor.getInt(0));
				
				accountMoneys.add(accountCursor.getFloat(4));
				accountRates.add(accountCursor.getString(2));
				if(!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0")) accountIconNames.add(accountCursor.getString(6));
				else accountIconNames.add("m1");
					
				
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		db.close();
		 List<String> slist = new ArrayList<String>();
         List<Integer> resIds = new ArrayList<Integer>();
         
	        for(String face : accountIconNames)
	        {
	        	resIds.add(AppUtils.getDrawableId(InView.this, face));
	        }
	        for (int i=1;i<accountNames.size();i++)
	        	slist.add( accountNames.get(i));
         accountAdapter = new ChoiceAdapter(
                 this,
                 slist,
                 resIds
           );            
		// The position is read before setAdapter replaces the adapter and applied again
		// afterwards.
		int index = accountSpinner.getSelectedItemPosition();
		accountSpinner.setAdapter(accountAdapter); 
		accountSpinner.setOnItemSelectedListener( 
                accountSpinnerListener
            );             
		accountSpinner.setSelection(index);
	}
	/**
	 * Rebuilds the sub-kind lists for kind position catIndex; the parent id is kindIds at
	 * catIndex+1. The listener is detached so installing the new adapter does not reach
	 * subKindSpinnerListener, and reattached at the end. Rows are filtered by kindid in SQL and
	 * again by column 1. Every sub-kind shows the parent's icon, taken from kindIconNames at
	 * catIndex, which has no sentinel.
	 */
	private void loadSubKinds(int catIndex)
	{
		
		int cid = kindIds.get(catIndex+1);
        subKindSpinner.setOnItemSelectedListener(null);
        subKindNames.clear();
        subKindIds.clear();
        subKindNames.add(getResources().getString(R.string.out_new_skind));
        subKindIds.add(-1 );
        SQLiteDatabase db = dbHelper.getDatabase();
        subKindCursor = db.rawQuery("select * from in_kinds_table where kindid=" +cid+" order by sort desc,_id" , null );
		if (subKindCursor.moveToFirst()) 
		{
			do 
			{
				if(cid==subKindCursor.getInt(1))
				{
					subKindNames.add(subKindCursor.getString(2));
					subKindIds.add(subKindCursor.getInt(0) );
				}
			} while (subKindCursor.moveToNext());
		}
        subKindCursor.close();
        dbHelper.close();
        
		 List<String> slist = new ArrayList<String>();
		 List<Integer> resIds = new ArrayList<Integer>();
		
   		for (int i=1;i<subKindNames.size();i++)
   		{
   				 	
   			slist.add(subKindNames.get(i));
   			resIds.add(AppUtils.getDrawableId(InView.this, kindIconNames.get(catIndex)));
   		}	   		
   		subKindAdapter = new ChoiceAdapter
        (  
                InView.this,	          	
                slist,	          	
                resIds
        );   
   		subKindSpinner.setAdapter(subKindAdapter);
   		subKindSpinner.setOnItemSelectedListener( 
   			subKindSpinnerListener
   		);
	}
	/**
	 * Applies ThemeLib resources to backgrounds, button text colors, spinner color modes and field
	 * titles. It needs the save buttons and spinners already looked up, which is why onCreate
	 * calls it last.
	 */
	private void applyTheme()
    {
    	ThemeLib themeLib = new ThemeLib(this);
        RelativeLayout headerLayout=(RelativeLayout) findViewById ( R.id.listHeader);
        headerLayout.setBackgroundResource(themeLib.getResId( ThemeLib.EBgMode.HeaderBG)); 
        
        RelativeLayout mainLayout=(RelativeLayout) findViewById ( R.id.bg_inview);
        mainLayout.setBackgroundResource(themeLib.getResId( ThemeLib.EBgMode.BG)); 
        
        RelativeLayout bottomLayout=(RelativeLayout) findViewById ( R.id.bottom);
        bottomLayout.setBackgroundResource(themeLib.getResId( ThemeLib.EBgMode.BottomBtnBG)); 
        
        TextView cancelBtn=(TextView) findViewById ( R.id.btnCancel_in);
        cancelBtn.setTextColor(this.getResources().getColorStateList(themeLib.getResId( ThemeLib.EBgMode.BtnBackColor)));
        
        saveNewButton.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.BtnTextColor)));
        saveButton.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.BtnTextColor)));
        
        EditText moneyBtn=(EditText) findViewById ( R.id.iMoney);
        moneyBtn.setBackgroundResource(themeLib.getResId( ThemeLib.EBgMode.BtnExpense)); 
        
        LinearLayout mapBtn=(LinearLayout) findViewById ( R.id.btnMap);
        mapBtn.setBackgroundResource(themeLib.getResId( ThemeLib.EBgMode.BtnExpense)); 
        
        LinearLayout voiceBtn=(LinearLayout) findViewById ( R.id.btnVoice_in);
        voiceBtn.setBackgroundResource(themeLib.getResId( ThemeLib.EBgMode.BtnExpense)); 
        
        kindSpinner.setColorMode(themeLib.getResId( ThemeLib.EBgMode.DlgTopBG));
        subKindSpinner.setColorMode(themeLib.getResId( ThemeLib.EBgMode.DlgTopBG));
        accountSpinner.setColorMode(themeLib.getResId( ThemeLib.EBgMode.DlgTopBG));
        itemSpinner.setColorMode(themeLib.getResId( ThemeLib.EBgMode.DlgTopBG));
        
        TextView textView1=(TextView) findViewById ( R.id.title_account);
        textView1.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.TextColor)));
        textView1=(TextView) findViewById ( R.id.title_invoice);
        textView1.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.TextColor)));
        textView1=(TextView) findViewById ( R.id.title_item);
        textView1.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.TextColor)));
        textView1=(TextView) findViewById ( R.id.title_remark);
        textView1.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.TextColor)));
        textView1=(TextView) findViewById ( R.id.title_skind);
        textView1.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.TextColor)));
        textView1=(TextView) findViewById ( R.id.title_voice);
        textView1.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.TextColor)));
        
        textView1=(TextView) findViewById ( R.id.title_kind);
        textView1.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.TextColor)));
        
        textView1 = (TextView) findViewById ( R.id.txtLocation);
        textView1.setTextColor(getResources().getColor(themeLib.getResId( ThemeLib.EBgMode.TextColor)));
        
    	
    }
    
}
