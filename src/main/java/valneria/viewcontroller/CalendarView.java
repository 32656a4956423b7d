/*
 * Shows one month as a calendar grid with each day's expense and income totals, and under it the
 * records of one chosen day, which the user can open, map or delete. onCreate reads the query
 * dates from the launch extras and loads category, account and item lookups into parallel id/value
 * lists. It then fills the per-day sums with loadMonthTotals before building a DayAdapter, and
 * loads the day's rows into the rec* lists with refreshRecords for RecordAdapter. The rec* lists
 * share one index per record, and dayDates maps each grid position to its day text, so click
 * handlers can turn a position into a date. Changing month finishes this instance and starts a new
 * one with a shifted offset, while child screens that return RESULT_OK make onActivityResult rerun
 * onCreate with curArgs to reload everything.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;
import valneria.helper.database.DatabaseHelper;
import valneria.utils.DialogUtilis;
import valneria.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends Activity {

	private  int rowCount=0;
	private  List<Integer> kindIds= new ArrayList<Integer>();
	private  List<String> kindNames= new ArrayList<String>();
	private  List<Float> kindRates= new ArrayList<Float>();
	private  List<Integer> kindRowIds= new ArrayList<Integer>();
	private  List<String> kindPics= new ArrayList<String>();
	private  List<String> startDates= new ArrayList<String>();
	private  List<String> endDates= new ArrayList<String>();
	/**
	 * One entry per grid position: the two-digit day of month that getView drew there, or "" for
	 * header and out-of-month cells. The day click handlers ignore positions holding "" and append
	 * the stored text to the year and month to form a date.
	 */
	private  List<String> dayDates= new ArrayList<String>();
	private  List<Float> dayTotals= new ArrayList<Float>();
	/**
	 * Indexed by day of month, so slot 15 holds the 15th's total after any account rate has been
	 * applied; loadMonthTotals rebuilds both lists with slots 0 to 31 before summing.
	 */
	private  List<Float> dayIncomeSums= new ArrayList<Float>();
	private  List<Float> dayExpenseSums= new ArrayList<Float>();
	
	/**
	 * The rec* lists form one table in parallel columns: index i in every list describes the same
	 * record row. refreshRecords fills them together, removeRecord deletes from all of them at
	 * once, and the list position of a record row equals its index, so selectedIndex reads any of
	 * them directly.
	 */
	private  List<Integer> recIds= new ArrayList<Integer>();
	private  List<String> recTypes= new ArrayList<String>();
	private  List<String> recAccountTexts= new ArrayList<String>();
	private  List<String> recMoneys= new ArrayList<String>();
	private  List<String> recDates= new ArrayList<String>();
	private  List<String> recKindNames= new ArrayList<String>();
	private  List<String> recSubKinds= new ArrayList<String>();
	private  List<String> recNotes= new ArrayList<String>();
	private  List<String> recAccountIds= new ArrayList<String>();
	private  List<String> recIconKeys= new ArrayList<String>();
	private  List<String> recGps= new ArrayList<String>();
	private  List<String> recTypeFlags= new ArrayList<String>();
	/**
	 * Account rate multiplier for each record, taken from accRates by the record's account id,
	 * with a rate that reads as 0 stored as 1.
	 */
	private  List<Float> recFactors= new ArrayList<Float>();
	private  List<String> recRemarks= new ArrayList<String>();

	/**
	 * Expense category lookups from kind_table: kindTableIds[i] goes with kindTableNames[i] and
	 * kindTablePics[i], and AppConfig.valueById is given the id list with one of the value lists
	 * to turn a stored category id into a name or icon key.
	 */
	private  List<String> kindTableNames= new ArrayList<String>();
	private  List<String> kindExtraNames= new ArrayList<String>();
	private  List<String> kindExtraTexts= new ArrayList<String>();
	private  List<Integer> kindTableIds= new ArrayList<Integer>();
	private  List<String> kindTablePics= new ArrayList<String>();
	/**
	 * Expense sub-category ids and names from kinds_table, used to fill recSubKinds for type 1
	 * records.
	 */
	private  List<String> kindsNames= new ArrayList<String>();
	private  List<Integer> kindsIds= new ArrayList<Integer>();
    
	private  List<String> dayTexts= new ArrayList<String>();
	/**
	 * Account balances as text from column 4 of acc_table, paired by index with accIds; the delete
	 * path reads a balance from here before writing the adjusted value back.
	 */
	private  List<String> accBalances= new ArrayList<String>();
	private  List<String> itemNames= new ArrayList<String>();
	private  List<Integer> itemIds= new ArrayList<Integer>();
	
	/**
	 * Income category lookups from in_kind_table, the counterpart of the kindTable lists, used for
	 * type 2 records.
	 */
	private  List<String> inKindNames= new ArrayList<String>();
	private  List<Integer> inKindIds= new ArrayList<Integer>();
	private  List<String> inKindPics= new ArrayList<String>();

	private  List<String> inKindsNames= new ArrayList<String>();
	private  List<Integer> inKindsIds= new ArrayList<Integer>();

	
	/**
	 * Index into the rec* lists of the record last clicked or long-pressed; the context menu
	 * handler reads it, so it must be set before the menu opens. Starts at -1, which removeRecord
	 * ignores.
	 */
	private Integer selectedIndex=-1;
	private  List<Integer> accIds= new ArrayList<Integer>();
	private  List<String> accNames= new ArrayList<String>();
	private  List<String> accRates= new ArrayList<String>();
	private long queryTime=0;
	private String pendingText="";
	private float dayExpense= 0;
	private float dayIncome= 0;
	private  List<float[]> floatBuckets = new ArrayList<float[]>();
	private long timestamp=0;
	/**
	 * Grid position of the last tapped or long-pressed day. Positions 0 to 6 are weekday headers
	 * whose dayDates entry is "", and the click handlers ignore those, so 0 never comes from a
	 * click and addClickListener treats it as no day chosen.
	 */
	private int selectedDay=0;

	public DayAdapter dayAdapter;
	
	private Button lastMonthButton;
	private Button nextMonthButton;
	private Button addButton;
	public GridView dayGrid;
	private ListView recordList;

	public RecordAdapter recordAdapter;
	
	private String kind;
	private String kindPic;
	private String kindText;
	private  int mode;
	private String startDate;
	private String endDate;
	private String curDate;
	private Bundle extras;
	/**
	 * The current query: it holds startDate, endDate and curDate. refreshRecords replaces it with
	 * the bundle it loads, getView compares its curDate to each cell to highlight the chosen day,
	 * and onActivityResult passes it back into onCreate.
	 */
	private Bundle curArgs;
	
	/**
	 * Month offset passed to DateUtils.getMonthDate and carried to the next instance in the "add"
	 * extra, so each new calendar knows how far it has moved from the first.
	 */
	private int monthOffset;

	private Intent originalIntent;

	private GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;

	public Cursor recCursor;
	public Cursor kindCursor;
	public Cursor kindsCursor;
	public Cursor inKindCursor;
	public Cursor inKindsCursor;
	public Cursor accCursor;
	public Cursor itemCursor;
	public DatabaseHelper dbHelper;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate runs both on launch and from onActivityResult on the same instance, so
		// everything below rebuilds the views, lookups and lists from the database each time.
		super.onCreate(savedInstanceState);

		AppConfig.initActivity(CalendarView.this,AppConfig.fullScreen);
		setContentView(R.layout.calendarview);
		setTitle(getResources().getString(R.string.app_name));
		
		LinearLayout bg_calendar=(LinearLayout)this.findViewById(R.id.bg_calendar);
	
		originalIntent = getIntent();
		extras = getIntent().getExtras();
		// When onActivityResult calls onCreate with curArgs, this identity test holds and the
		// current query's keys are merged into extras, so the reads below pick up the day chosen
		// before the child screen opened.
		if (savedInstanceState != null && savedInstanceState == curArgs) extras.putAll(curArgs);
		kind = extras.getString("kind");
		kindPic = extras.getString("kindpic");
		kindText = extras.getString("kindtxt");
		mode = extras.getInt("mode");
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
		curDate = extras.getString("curDate");
		// Bundle.getInt gives 0 when the key is absent, so a first launch without "add" starts at
		// offset 0.
		monthOffset = extras.getInt("add");
		if (extras.getString("curDate") != null)
		{
		String []  curArgDates = extras.getString("curDate").split("/");
		}
		curArgs = extras;
		TextView  cal_queryRange = (TextView) this.findViewById(R.id.cal_queryRange);
		TextView  cal_year = (TextView) this.findViewById(R.id.cal_year);
		
		String monCList=getString(R.string.monlist);
		// The month names are read by index month-1, so the resource must list twelve
		// comma-separated names in calendar order.
		String[] monC=monCList.split(",");
		
		// one slot per grid cell
		for(int i= 0 ; i < 49 ; i++)
		{
			dayDates.add("");
		}
        // DB Start
        dbHelper = new DatabaseHelper(CalendarView.this);
    	// Columns are read by position from select *, so the table's column order matters: 0 is
    	// the id, 1 the name and 4 the picture key. Rows come in descending sort order.
    	kindCursor = dbHelper.getDatabase().rawQuery("select * from kind_table order by sort desc", null);
	    if (kindCursor.moveToFirst()) {
	        do {
	        	kindTableNames.add(kindCursor.getString(1));
	        	kindTableIds.add(kindCursor.getInt(0));
	        	kindTablePics.add(kindCursor.getString(4));
	        } while (kindCursor.moveToNext());
	    }
	    kindCursor.close();
	    // kinds_table rows are read as id in column 0 and name in column 2.
	    kindsCursor = dbHelper.queryTable("kinds_table");
	    if (kindsCursor.moveToFirst()) {
	        do {
	        	kindsNames.add(kindsCursor.getString(2));
	        	kindsIds.add((kindsCursor.getInt(0)));
	        } while (kindsCursor.moveToNext());
	    }
	    kindsCursor.close();
        	inKindCursor = dbHelper.getDatabase().rawQuery("select * from in_kind_table order by sort desc", null);
    	    if (inKindCursor.moveToFirst()) {
    	        do {
    	        	inKindNames.add(inKindCursor.getString(1));
    	        	inKindIds.add(inKindCursor.getInt(0));
    	        	inKindPics.add(inKindCursor.getString(4));
    	        } while (inKindCursor.moveToNext());
    	    }
    	    inKindCursor.close();
    	    inKindsCursor = dbHelper.queryTable("in_kinds_table");
    	    if (inKindsCursor.moveToFirst()) {
    	        do {
    	        	inKindsNames.add(inKindsCursor.getString(2));
    	        	inKindsIds.add((inKindsCursor.getInt(0)));
    	        } while (inKindsCursor.moveToNext());
    	    }
    	    inKindsCursor.close();
    	        	  
    	    // Only the account lists are cleared before reading, so a repeat run of onCreate from
    	    // onActivityResult does not append a second copy of every account.
    	    accNames.clear();
    	    accIds.clear();
    	    accBalances.clear();
    	    accRates.clear();
    	    // Column 0 is the account id, 1 the name, 2 the rate and 4 the balance; refreshRecords
    	    // and loadMonthTotals later look up rates from this cache.
    	    accCursor = dbHelper.getDatabase().rawQuery("select * from acc_table order by accsort desc", null);
    	    if (accCursor.moveToFirst()) {
    	        do {
    	        	accNames.add(accCursor.getString(1));
    	        	accIds.add(accCursor.getInt(0));
    	        	accBalances.add(accCursor.getString(4));
    	        	accRates.add(accCursor.getString(2));
    	        } while (accCursor.moveToNext());
    	    }
    	    accCursor.close();
    	    itemCursor = dbHelper.queryTable("item_table");
    	    if (itemCursor.moveToFirst()) {
    	        do {
    	        	itemNames.add(itemCursor.getString(1));
    	        	itemIds.add(itemCursor.getInt(0));
    	        } while (itemCursor.moveToNext());
    	    }
    	    itemCursor.close();
    	// DB End
    	queryTime=0;
    	 
		Calendar cal = Calendar.getInstance();
    	// startDate must be year/month/day with three numeric parts, or parseInt throws. For
    	// "2011/06/01" the month part 06 becomes 6, so monC[5] is shown with the year "2011".
    	String[] mainDates = startDate.split("/");
    	cal.set(Integer.parseInt(mainDates[0]), Integer.parseInt(mainDates[1]),Integer.parseInt(mainDates[2]));
		cal_queryRange.setText(monC[Integer.parseInt(mainDates[1])-1]);
		cal_year.setText(mainDates[0]);
    	
    	// The per-day sums must be ready before the DayAdapter is built, because its getView reads
    	// dayExpenseSums and dayIncomeSums as soon as the grid draws.
    	loadMonthTotals("1",Integer.parseInt(mainDates[0]),Integer.parseInt(mainDates[1]));
   
    	rowCount = 0;
        dayGrid = (GridView) findViewById(R.id.gridview);
        // dayGrid has to be assigned first, because the DayAdapter constructor resizes the grid
        // through its layout params.
        dayAdapter = new DayAdapter(CalendarView.this,Integer.parseInt(mainDates[0]),Integer.parseInt(mainDates[1]));
        dayGrid.setAdapter(dayAdapter);
       
        dayGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // The SDK level is parsed from the string Build.VERSION.SDK. On level 5 and above the
        // no-op listener is replaced by one that feeds every touch to the gesture detector, and
        // the same listener is later set on the record list, so a horizontal fling on either view
        // changes month.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5) {
   		 gestureDetector = new GestureDetector(new GestureListener());
 		 touchListener = new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				// The detector's result is returned, so a touch the detector does not claim still
 				// reaches the grid as a tap or long press.
 				return gestureDetector.onTouchEvent(event);
 			}
 		  };
 		 
 		dayGrid.setOnTouchListener(touchListener);
   	 
        }

        dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
           
               if (dayDates.get(position).toString().equalsIgnoreCase("") == false )
               {
           // The position is saved so the long-press menu and the add button can later build a
           // date for this day.
           selectedDay=position;
            
            		if (AppConfig.vibrateEnabled == true)
             		{
            			Vibrator vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE); 
            			vibrator.vibrate(AppConfig.vibrateDuration);
            		}

               	 Calendar cal = Calendar.getInstance();
               	 String[] mainDates = startDate.split("/");
               	 cal.set(Integer.parseInt(mainDates[0]), Integer.parseInt(mainDates[1]),Integer.parseInt(mainDates[2]));
                    Bundle dayArgs = new Bundle();
            			dayArgs.putString("startDate", curArgs.getString("startDate"));
            			dayArgs.putString("endDate", curArgs.getString("endDate"));
            			// The date keeps startDate's month part as written and appends the cell's
            			// two-digit day: with startDate "2011/06/01" and a cell holding "15" this
            			// gives "2011/06/15". getView compares this text against a two-digit
            			// month, so the highlight lines up when startDate is zero-padded.
            			dayArgs.putString("curDate", mainDates[0] + "/" +  mainDates[1]  + "/" + dayDates.get(selectedDay));
            			curDate=mainDates[0] + "/" +  mainDates[1]  + "/" + dayDates.get(selectedDay);
            	      
            		  	// curArgs is swapped before the grid is rebuilt, since the new DayAdapter
            		  	// reads curArgs' curDate to highlight the tapped day.
            		  	curArgs = dayArgs;
            	       	 Calendar cal2 = Calendar.getInstance();
            	       	 String[] mainDates2 = startDate.split("/");
            	       	 cal2.set(Integer.parseInt(mainDates2[0]), Integer.parseInt(mainDates2[1]),Integer.parseInt(mainDates2[2]));
                  		rowCount = 0;
                          dayAdapter = new DayAdapter(CalendarView.this,Integer.parseInt(mainDates2[0]),Integer.parseInt(mainDates2[1]));
                          dayGrid.setAdapter(dayAdapter);
            			 // Reloads the record lists for the tapped day; notifyDataSetChanged then
            			 // redraws the list from the refilled rec* lists.
            			 refreshRecords(dayArgs);
            			 recordAdapter.notifyDataSetChanged();
            }	
        }});
        dayGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
           
           if (dayDates.get(position).toString().equalsIgnoreCase("") == false )
           {
           // A long press on a day offers the same three actions as the add button, but every
           // choice carries the pressed day's date: choices 0 and 1 open ExpenseManagerController
           // with kind 1001 or 1002 and modeType 1 or 2, and choice 2 opens RecView with that day
           // as both start and end.
           selectedDay=position;
	    	List<String> temp = new ArrayList<String>();
	    	temp.add(getResources().getString(R.string.main_menua));
	    	temp.add(getResources().getString(R.string.main_menub));
	    	temp.add(getResources().getString(R.string.main_menuc));
	    	CharSequence[] aStrings = temp.toArray(new String[temp.size()]);
	        AlertDialog.Builder builder = new AlertDialog.Builder(CalendarView.this);
	        builder.setSingleChoiceItems(aStrings, 0, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	               dialog.cancel();
	               if (which==0)
	               	{
	             	  Intent it = new Intent();
			 		   it.setClass(CalendarView.this, ExpenseManagerController.class);
	                	 Calendar cal2 = Calendar.getInstance();
	                	 String[] mainDates2 = startDate.split("/");
	                	 cal2.set(Integer.parseInt(mainDates2[0]), Integer.parseInt(mainDates2[1]),Integer.parseInt(mainDates2[2]));
	                	   
	                	 Bundle ab = new Bundle();
						   ab.putString("kind", "1001");//要查詢的類別代碼
	            	        ab.putString("exdate"
			            		    		, mainDates2[0] + "/" +  mainDates2[1] + "/" +  dayDates.get(selectedDay));
						   Bundle bundle = new Bundle();
						   bundle.putInt("modeType", 1);
			                   it.putExtras(ab);
			                   it.putExtras(bundle);
			                   // The request codes 1001, 1002 and 2001 are matched in
			                   // onActivityResult, which reloads the calendar when the child
			                   // returns RESULT_OK.
			                   startActivityForResult(it, 1001);
						}
	               if (which==1)
	           	  	{
		            	  Intent it = new Intent();
				 		   it.setClass(CalendarView.this, ExpenseManagerController.class);
		               	 Calendar cal2 = Calendar.getInstance();
		               	 String[] mainDates2 = startDate.split("/");
		               	 cal2.set(Integer.parseInt(mainDates2[0]), Integer.parseInt(mainDates2[1]),Integer.parseInt(mainDates2[2]));
		                	   
		               	 Bundle ab = new Bundle();
						   ab.putString("kind", "1002");//要查詢的類別代碼
		            	        ab.putString("exdate"
				            		    		, mainDates2[0] + "/" +  mainDates2[1] + "/" +  dayDates.get(selectedDay));
						   Bundle bundle = new Bundle();
						   bundle.putInt("modeType", 2);
			                   it.putExtras(ab);
			                   it.putExtras(bundle);
			                   startActivityForResult(it, 1002);
							}
	               if (which==2)
	         	  	{
	          	  	  Intent it = new Intent();
		   		   it.setClass(CalendarView.this, RecView.class);
	                 	 Calendar cal2 = Calendar.getInstance();
	                 	 String[] mainDates2 = startDate.split("/");
	                 	 cal2.set(Integer.parseInt(mainDates2[0]), Integer.parseInt(mainDates2[1]),Integer.parseInt(mainDates2[2]));
	                   
	                 	 Bundle ab = new Bundle();
	         			 ab.putInt("type", 1);
	         			ab.putString("startDate" , mainDates2[0] + "/" +  mainDates2[1] + "/" + dayDates.get(selectedDay));
	         		     ab.putString("endDate" , mainDates2[0] + "/" +  mainDates2[1] + "/" + dayDates.get(selectedDay));
						 ab.putInt("wedget", 1);
	         		     it.putExtras(ab);
					   startActivityForResult(it, 2001);
	          	  	}
	            }
	        });
	        builder.setTitle(getResources().getString(R.string.main_menu3_title));
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();      
        	   
            		if (AppConfig.vibrateEnabled == true)
             		{
            			Vibrator vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE); 
            			vibrator.vibrate(AppConfig.vibrateDuration);
            		}
           }
           
            return false;
          }
        });
        refreshRecords(curArgs);
        recordList = (ListView) findViewById(R.id.cal_reclist);
        recordAdapter = new RecordAdapter(CalendarView.this);
        recordList.setAdapter(recordAdapter);
        recordList.setOnTouchListener(touchListener);
        recordList.setOnItemClickListener(recordClickListener);
        recordList.setOnItemLongClickListener(recordLongClickListener);
        registerForContextMenu(recordList);
        lastMonthButton = (Button)this.findViewById(R.id.mBtnLastMonth);
		nextMonthButton = (Button)this.findViewById(R.id.mBtnNextMonth);
		addButton = (Button)this.findViewById(R.id.mBtnCalAdd);
		lastMonthButton.setOnClickListener(monthClickListener);
		nextMonthButton.setOnClickListener(monthClickListener);
		addButton.setOnClickListener(addClickListener);
		try
		{
		getWindowManager().getDefaultDisplay().getWidth();
		}catch(Exception ex)
		{
			
		}
	}
	
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled == true)
	 		{
				 Vibrator vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE); 
				 vibrator.vibrate(AppConfig.vibrateDuration);
			}
	    	// Choice 0 opens OutView and choice 1 opens InView, adding exdate only when a day has
	    	// been tapped; choice 2 opens RecView for the tapped day. With no day tapped, RecView
	    	// gets today's day of month in startDate's year and month, unpadded: today the 9th
	    	// with startDate "2011/06/01" gives "2011/06/9".
	    	List<String> temp = new ArrayList<String>();
	    	temp.add(getResources().getString(R.string.main_menua));
	    	temp.add(getResources().getString(R.string.main_menub));
	    	temp.add(getResources().getString(R.string.main_menuc));
	    	CharSequence[] aStrings = temp.toArray(new String[temp.size()]);
	        AlertDialog.Builder builder = new AlertDialog.Builder(CalendarView.this);
	        builder.setSingleChoiceItems(aStrings, 0, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	               dialog.cancel();
	               if (which==0)
	              	{
	            	   
		            	  Intent it = new Intent();
				 		   it.setClass(CalendarView.this, OutView.class);
		               	 Calendar cal2 = Calendar.getInstance();
		               	 String[] mainDates2 = startDate.split("/");
		               	 cal2.set(Integer.parseInt(mainDates2[0]), Integer.parseInt(mainDates2[1]),Integer.parseInt(mainDates2[2]));
		                	   
		               	 Bundle ab = new Bundle();
						   ab.putString("kind", "1001");//要查詢的類別代碼
	            	       if (selectedDay !=0 )
	            	       {
	            	        ab.putString("exdate"
			            		    		, mainDates2[0] + "/" +  mainDates2[1] + "/" +  dayDates.get(selectedDay));
	            	    	   
	            	       }
		            	   		   	    	   
			                   it.putExtras(ab);
			                   
			                   startActivityForResult(it, 1001);
	           	  	}  
	               if (which==1)
           	  	{
            	   
	            	  Intent it = new Intent();
			 		   it.setClass(CalendarView.this, InView.class);
	               	 Calendar cal2 = Calendar.getInstance();
	               	 String[] mainDates2 = startDate.split("/");
	               	 cal2.set(Integer.parseInt(mainDates2[0]), Integer.parseInt(mainDates2[1]),Integer.parseInt(mainDates2[2]));
	                	   
	               	 Bundle ab = new Bundle();
					   ab.putString("kind", "1002");//要查詢的類別代碼
            	       if (selectedDay !=0 )
            	       {
            	        ab.putString("exdate"
		            		    		, mainDates2[0] + "/" +  mainDates2[1] + "/" +  dayDates.get(selectedDay));
            	    	   
            	       }
	            	   	   	    	   
		                   it.putExtras(ab);
		                   
		                   startActivityForResult(it, 1002);
           	  	}
               if (which==2)
         	  	{
          	  	  Intent it = new Intent();
	   		   it.setClass(CalendarView.this, RecView.class);
	   		   Calendar cal = Calendar.getInstance();
 	  				int day=cal.get(Calendar.DATE);
                 	 Calendar cal2 = Calendar.getInstance();
                 	 String[] mainDates2 = startDate.split("/");
                 	 cal2.set(Integer.parseInt(mainDates2[0]), Integer.parseInt(mainDates2[1]),Integer.parseInt(mainDates2[2]));
                   
                 	 Bundle ab = new Bundle();
         			  ab.putInt("type", 1);
         			 if (selectedDay !=0 )
	            	       {
         		ab.putString("startDate" , mainDates2[0] + "/" +  mainDates2[1] + "/" + dayDates.get(selectedDay));
         		ab.putString("endDate" , mainDates2[0] + "/" +  mainDates2[1] + "/" + dayDates.get(selectedDay));
         		}
         	       else	
         	       {
         		ab.putString("startDate" , mainDates2[0] + "/" +  mainDates2[1] + "/" + day);
         		ab.putString("endDate" , mainDates2[0] + "/" +  mainDates2[1] + "/" + day);
         		}
				  	
         		ab.putInt("wedget", 1);
         		it.putExtras(ab);
				   startActivityForResult(it, 2001);
          	  	}
	               return ;
               
	            }
	        });
	        builder.setTitle(getResources().getString(R.string.main_menu3_title));
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();               
		}
	};
	
	private View.OnClickListener monthClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled == true)
	 		{
	     		  Vibrator vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
	     		  vibrator.vibrate(AppConfig.vibrateDuration);
	     	} 
			// The GestureListener also calls this handler, passing one of the two buttons as v, so
			// a fling goes through the same offset change.
			if (v == lastMonthButton) monthOffset--;
			if (v == nextMonthButton) monthOffset++;
			  // This instance is finished with RESULT_CANCELED and replaced by a new one, unlike
			  // the back key, which finishes with RESULT_OK.
			  setResult(RESULT_CANCELED, originalIntent);
	            finish();	          
			  Intent it = new Intent();
		 		   it.setClass(CalendarView.this, CalendarView.class);
		 		   Bundle monthArgs = new Bundle();
		 		   monthArgs.putString("kind", kind);
		 		   monthArgs.putString("kindtxt", kindText);
		 		   // The new instance's range comes from DateUtils.getMonthDate with selectors 2
		 		   // and 3 and the updated offset; curDate is copied so the chosen day is kept
		 		   // across the switch.
		 		   monthArgs.putString("startDate", DateUtils.getMonthDate(CalendarView.this, Integer.valueOf(2), monthOffset));
		 		   monthArgs.putString("endDate", DateUtils.getMonthDate(CalendarView.this, Integer.valueOf(3), monthOffset));
		 		   monthArgs.putString("curDate",curArgs.getString("curDate"));
		 		   monthArgs.putInt("add", monthOffset);
		 		   it.putExtras(monthArgs);
		 		   startActivityForResult(it , 1004);
		 		   int Build_VERSION=Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		         // The slide direction follows the button: back a month slides in from the left,
		         // forward slides in from the right. The transition call is only made on SDK level
		         // 5 and above.
		         if (v == lastMonthButton) {
		        	 if (Build_VERSION >= 5) overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		         } else {
		        	 if (Build_VERSION >= 5)overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		         }	          
		
		}
	};

	private AdapterView.OnItemLongClickListener recordLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			 // Returning false lets the list go on to open the context menu registered in
			 // onCreate, with selectedIndex already pointing at the pressed record.
			 selectedIndex = position;
			  return false;
		}
	};
	
	private AdapterView.OnItemClickListener recordClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			 selectedIndex = position;
			 if (AppConfig.vibrateEnabled == true)
	 		{
	     		  Vibrator vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
	     		  vibrator.vibrate(AppConfig.vibrateDuration);
	     		}
			 // A record whose flag is "1" only shows its remark in an alert. Other records open
			 // for editing with mode "1" and their id: type "1" in OutView, any other type in
			 // InView.
			 if (  recTypeFlags.get(selectedIndex)!=null  && recTypeFlags.get(selectedIndex).toString().equalsIgnoreCase("1"))
			 {
				 String remarkTitle =  String.format(getString(R.string.dlg_trans_hint),recRemarks.get(selectedIndex));
				 DialogUtilis.showAlert(CalendarView.this,getString(R.string.alert_title),remarkTitle);
			 }
			 else
			 if (recTypes.get(selectedIndex).equalsIgnoreCase("1"))
			 {
				  Intent it = new Intent();
	       		   it.setClass(CalendarView.this, OutView.class);
	       		   Bundle ab = new Bundle();
	    		   ab.putString("mode", "1");
	    		   String mId=Integer.toString(recIds.get(selectedIndex));
	    		   ab.putString("modeid", mId);
	    		   it.putExtras(ab);
	    		   startActivityForResult(it, 1001);
			 }
			 else
			 {
				  Intent it = new Intent();
	       		   it.setClass(CalendarView.this, InView.class);
	       		   Bundle ab = new Bundle();
	    		   ab.putString("mode", "1");
	    		   String mId=Integer.toString(recIds.get(selectedIndex));
	    		   ab.putString("modeid", mId);
	    		   it.putExtras(ab);
	    		   startActivityForResult(it, 1002);
			 }
				
		}
	};

	private AdapterView.OnItemClickListener kindClickListener1 = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			if (AppConfig.vibrateEnabled == true)
	 		{
	     		  Vibrator vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
	     		  vibrator.vibrate(AppConfig.vibrateDuration);
	     		}
			selectedIndex = position;  
		    if (kind.equalsIgnoreCase("-1") == true)
		    {
		    	if (getPackageName().toString().equalsIgnoreCase("com.sst.valneria") || getPackageName().toString().equalsIgnoreCase("com.lib.valneria"))
		    	{
		    		  new AlertDialog.Builder(CalendarView.this)
		          .setTitle(getResources().getString(R.string.buyex_title))
		          .setMessage(getResources().getString(R.string.buyex_msg2))
		          .setPositiveButton("Market", new DialogInterface.OnClickListener() {
		              @Override
		              public void onClick(DialogInterface dialogInterface, int i) {
		                  Intent marketIt = new Intent(Intent.ACTION_VIEW,
		          Uri.parse("market://details?PlatformId=com.lib.cwmoneyex"));
		                  startActivity(marketIt); 
		                  
		            }})
		          .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
		              @Override
		              public void onClick(DialogInterface dialogInterface, int i) {
		            	  Intent it = new Intent();
		              	   it.setClass(CalendarView.this, CalendarView.class);		         		   
		         		   Bundle curArgs = new Bundle();
		         		   curArgs.putInt("type", 1);
		         		  curArgs.putString("kind", Integer.toString(kindIds.get(selectedIndex)));
		         		   curArgs.putString("kindtxt", kindNames.get(selectedIndex));
		         		   curArgs.putString("startDate", startDates.get(selectedIndex));
		         		   curArgs.putString("endDate", endDates.get(selectedIndex));
		         		   curArgs.putInt("add", monthOffset);
		         		   curArgs.putInt("wedget", 1);
		         		   it.putExtras(curArgs);
		              		   startActivityForResult(it , 1004);
		            }}).create().show();
		    	}
		    	else
		    	{
	    		  Intent it = new Intent();
	       		   it.setClass(CalendarView.this, CalendarView.class);
	       		   
	       		   Bundle curArgs = new Bundle();
	       		   curArgs.putInt("type", 1);
	       		  curArgs.putString("kind", Integer.toString(kindIds.get(selectedIndex)));
	       		   curArgs.putString("kindtxt", kindNames.get(selectedIndex));
	       		   curArgs.putString("startDate", startDates.get(selectedIndex));
	       		   curArgs.putString("endDate", endDates.get(selectedIndex));
	       		   curArgs.putInt("add", monthOffset);
	       		   curArgs.putInt("wedget", 1);
	       		   it.putExtras(curArgs);
	    		   startActivityForResult(it , 1004);
		    } 	
		    }
		    else
		    {
				selectedIndex = position;
				 Intent it = new Intent();
			     it.setClass(CalendarView.this, RecView.class);
			     Bundle ab = new Bundle();
				 ab.putInt("type", 1);
				 ab.putString("startDate" , kindNames.get(selectedIndex));
				 ab.putString("endDate" ,   kindNames.get(selectedIndex));
				 ab.putInt("wedget", 1);
				 it.putExtras(ab);
				 startActivityForResult(it, 2001);
		    }
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean flag=false;
		// Item ids are those set in onCreateContextMenu: 2 opens the record on a map using its GPS
		// text, 0 opens the record as a click would, and 1 deletes it.
		if (item.getItemId()==2)
		{  
		  Intent it = new Intent();
   		   it.setClass(CalendarView.this,  CashMapView.class);
   		   Bundle ab = new Bundle();
		   ab.putString("GPSXY", recGps.get(selectedIndex));
		   // The map message reads as date, sub-category and amount, for example "2011/06/15 Lunch
		   // ($ 120)".
		   ab.putString("GPSMSG", recDates.get(selectedIndex)+" "+recSubKinds.get(selectedIndex)+ " ($ "+recMoneys.get(selectedIndex)+")");
   		   it.putExtras(ab);
   		   startActivityForResult(it, 1001);
		}
		if (item.getItemId()==0)
		{  
			 if (  recTypeFlags.get(selectedIndex)!=null  && recTypeFlags.get(selectedIndex).toString().equalsIgnoreCase("1"))
			 {
				 String remarkTitle =  String.format(getString(R.string.dlg_trans_hint),recRemarks.get(selectedIndex));
				 DialogUtilis.showAlert(CalendarView.this,getString(R.string.alert_title),remarkTitle);
				 return flag;
			 }
				if (recTypes.get(selectedIndex).equalsIgnoreCase("1"))
				 {
					  Intent it = new Intent();
		       		   it.setClass(CalendarView.this, OutView.class);
		       		   Bundle ab = new Bundle();
		    		   ab.putString("mode", "1");
		    		   String mId=Integer.toString(recIds.get(selectedIndex));
		    		   ab.putString("modeid", mId);
		    		   it.putExtras(ab);
		    		   startActivityForResult(it, 1001);
				 }
				 else
				 {
					  Intent it = new Intent();
		       		   it.setClass(CalendarView.this, InView.class);
		       		   Bundle ab = new Bundle();
		    		   ab.putString("mode", "1");
		    		   String mId=Integer.toString(recIds.get(selectedIndex));
		    		   ab.putString("modeid", mId);
		    		   it.putExtras(ab);
		    		   startActivityForResult(it, 1002);
				 }
		}
		if (item.getItemId()==1)
		{  
			  // The id and amount are read before removeRecord shifts every rec* list, since
			  // selectedIndex then points at a different record.
			  int selectedRecId =recIds.get(selectedIndex);
			   String tempMoney= recMoneys.get(selectedIndex);
			  
			   // give the deleted amount back to its account
			   if (recTypes.get(selectedIndex).equalsIgnoreCase("1"))
		   	  {
		   		// This returns the deleted amount to the account balance, which is kept in
		   		// acc_table column 4 (accBalances). Deleting a type 1 record adds the amount back, for
		   		// example 500 + 120 = 620. Deleting a type 2 record subtracts it. The balance is
		   		// read from the cached accBalances, so it has to be written before the list is
		   		// reloaded below.
		   		Float defAcc1=AppConfig.toFloat(AppConfig.valueById(accIds,accBalances,Integer.parseInt(recAccountIds.get(selectedIndex))))
		   				+ AppConfig.toFloat(tempMoney);
			   			dbHelper.updateField("acc_table",Integer.parseInt(recAccountIds.get(selectedIndex)),"accMoney",Float.toString(defAcc1));
		   	  }
			   if (recTypes.get(selectedIndex).equalsIgnoreCase("2"))
			   	  {
			   		Float defAcc1=AppConfig.toFloat(AppConfig.valueById(accIds,accBalances,Integer.parseInt(recAccountIds.get(selectedIndex))))
			   				- AppConfig.toFloat(tempMoney);
			   			dbHelper.updateField("acc_table",Integer.parseInt(recAccountIds.get(selectedIndex)),"accMoney",Float.toString(defAcc1));
			   	  }
			      // The record leaves the in-memory lists first so the list updates at once, then
			      // its row is deleted from rec_table by id.
			      recordAdapter.removeRecord(selectedIndex);
		          dbHelper.deleteById("rec_table", selectedRecId);
		          Toast.makeText(CalendarView.this, getResources().getString(R.string.rec_delete1), Toast.LENGTH_SHORT).show();
		  
		       // The account lists are reloaded because the cached balances in accBalances are now
		       // stale. Lookups go by id, so the new unsorted order does not matter.
		       accNames.clear();
		       accIds.clear();
		       accBalances.clear();
		       accRates.clear();
		       accCursor = dbHelper.queryTable("acc_table");
		       if (accCursor.moveToFirst()) {
		           do {
		           	accNames.add(accCursor.getString(1));
		           	accIds.add(accCursor.getInt(0));
		           	accBalances.add(accCursor.getString(4));
		        	accRates.add(accCursor.getString(2));
		           } while (accCursor.moveToNext());
		       }
		       accCursor.close();
		       dbHelper.close();
		       
		       	 float tSum=0;
		       	for(int f=0;f < recIds.size();f++)
		       	{
		       		if (recTypes.get(f).equalsIgnoreCase("1"))
		       		{       			
		       			float tempMoney1=AppConfig.toFloat(recMoneys.get(f));
		        		tSum-=(recFactors.get(f)*tempMoney1);
		       		}
		       		else
		       		{
		       			float tempMoney2=AppConfig.toFloat(recMoneys.get(f));
		        		tSum+=(recFactors.get(f)*tempMoney2);
		       		}
		       	}
		       	// The record lists, the per-day sums and the grid are all rebuilt, so the deleted
		       	// amount also disappears from its day cell; a new DayAdapter is needed because
		       	// getView's first-day search only runs from a fresh adapter.
		       	refreshRecords(curArgs);
		       	recordAdapter.notifyDataSetChanged();
		       	Calendar cal = Calendar.getInstance();
		    	String[] mainDates = startDate.split("/");
		    	cal.set(Integer.parseInt(mainDates[0]), Integer.parseInt(mainDates[1]),Integer.parseInt(mainDates[2]));
		       	
		    	loadMonthTotals("1",Integer.parseInt(mainDates[0]),Integer.parseInt(mainDates[1]));
		       	 
		       	 rowCount = 0;
		         dayAdapter = new DayAdapter(CalendarView.this,Integer.parseInt(mainDates[0]),Integer.parseInt(mainDates[1]));
		         dayGrid.setAdapter(dayAdapter);
		}
		
		// The base class's result is returned for every id, including those handled above.
		flag = super.onContextItemSelected(item);
		return flag;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// All three items share order 0 and so appear in the order added; the ids 0, 2 and 1 are
		// what onContextItemSelected switches on, not their screen order.
		menu.add(0, 0, 0, getResources().getString(R.string.rec_menu1));
		menu.add(0, 2, 0, getResources().getString(R.string.rec_menu2));
		menu.add(0, 1, 0, getResources().getString(R.string.rec_menu3));
		
	}
	private void refreshRecords(Bundle bx) {
		// The records shown are those of the bundle's curDate alone: when startDate and endDate
		// are set, curDate is bound as both the lower and the upper bound. i_date is compared as
		// text, so "2011/06/15" matches only rows stored with the same zero-padded form.
		String amSDate=bx.getString("startDate");
		if (bx!=null)
		{
			setTitle(getResources().getString(R.string.app_name) + "-" + bx.getString("curDate"));
			amSDate=bx.getString("curDate");
			curArgs=bx;
			
		}
		
		// All fourteen rec* lists are cleared together so their indexes stay aligned when
		// refilled.
		recIds.clear();
	    recTypes.clear();
        recMoneys.clear();
        recAccountTexts.clear();
        recDates.clear();
    	recFactors.clear();
    	recKindNames.clear();
    	recSubKinds.clear();
    	recNotes.clear();
    	recAccountIds.clear();
    	recIconKeys.clear();
    	recGps.clear();
    	recTypeFlags.clear();
    	recRemarks.clear();
         SQLiteDatabase dbase1=dbHelper.getDatabase();
 		
         // The always-true _id condition lets each optional condition be added with a leading "
         // and".
         String WhereCmdA ="_id >=0 ";
         List<String> whereArgs=new ArrayList<String>();
         if (startDate != null)
		{ 
			WhereCmdA += " and i_date>=?";
			whereArgs.add(String.valueOf(amSDate));
		}
         if (endDate != null)
		{
			WhereCmdA += " and i_date<=?";
			whereArgs.add(String.valueOf(amSDate));
		}
         List <String> Sts=new ArrayList<String>();
 			Sts.add("i_date desc,i_create desc");
 			Sts.add("i_date,i_create");
 			Sts.add(" fMoney desc");
 			Sts.add(" fMoney");
 		
              // Rows come newest date first, ties broken by i_create descending. select * keeps
              // rec_table's column order, so the reads below use positions: 0 id, 1 money, 2 date,
              // 3 category id, 4 sub-category id, 5 account id, 6 remark, 8 note, 9 type, 12 flag,
              // 13 GPS.
              recCursor = dbase1.rawQuery("select *,CAST(i_money AS FLOAT) as fMoney FROM rec_table WHERE  " + WhereCmdA + " order by " + Sts.get(0), whereArgs.toArray(new String[whereArgs.size()]));
                      float tempMoney=0; long Wcount=0; 
 			     if (recCursor.moveToFirst()) {
               do {
            	   int iType= recCursor.getInt(12);
           	       // transfer records (flag 1) are skipped when hidden
           	       if ((AppConfig.hideTransfers == true && iType!=1)
           	   			||  (AppConfig.hideTransfers == false)
           	   			)
        	   	{
               recIds.add(Integer.valueOf(recCursor.getInt(0)));
                // The account text is the account's name, with the remark appended after " ," when
                // it is not empty, for example "Cash ,lunch".
                String tempS=AppConfig.valueById(accIds,accNames,recCursor.getInt(5));
      			  if (recCursor.getString(6).equalsIgnoreCase("")==false)
      		        {
      				  tempS+=" ,"+recCursor.getString(6);
      		        }
               
                recMoneys.add(recCursor.getString(1));
                recDates.add(recCursor.getString(2));
                recAccountTexts.add(tempS);
                recTypes.add(recCursor.getString(9));
                recAccountIds.add(recCursor.getString(5));
                recGps.add(recCursor.getString(13));
                recTypeFlags.add(recCursor.getString(12));
                recNotes.add(recCursor.getString(8));
                recRemarks.add(recCursor.getString(6));
              
                // The account's rate scales the amount; for a rate of 0.5 and an amount of 200,
                // 100 counts toward the running total. A rate reading as 0 becomes 1.
                float ac = AppConfig.toFloat(AppConfig.valueById(accIds,accRates,recCursor.getInt(5)));
    	    	 if (ac ==0.0f) ac=1.0f;
    	    	 recFactors.add(Float.valueOf(ac));
                // Type "1" takes its names and icon from the expense tables, type "2" from the
                // income tables; RecordAdapter chooses the matching icon set by the same type.
                if (recCursor.getString(9).equalsIgnoreCase("1")) 
                {   
         	    recKindNames.add( AppConfig.valueById(kindTableIds,kindTableNames,recCursor.getInt(3)));
         	    recSubKinds.add( AppConfig.valueById(kindsIds,kindsNames,recCursor.getInt(4)));
         	    recIconKeys.add(AppConfig.valueById(kindTableIds,kindTablePics,recCursor.getInt(3)));
        	    tempMoney -= (AppConfig.toFloat(recCursor.getString(1))*ac);
        	    }
      	  if (recCursor.getString(9).equalsIgnoreCase("2")) 
            {
         	    recKindNames.add( AppConfig.valueById(inKindIds,inKindNames,recCursor.getInt(3)));
         	    recSubKinds.add( AppConfig.valueById(inKindsIds,inKindsNames,recCursor.getInt(4)));
         	    recIconKeys.add(AppConfig.valueById(inKindIds,inKindPics,recCursor.getInt(3)));
        	    tempMoney  += (ac*AppConfig.toFloat(recCursor.getString(1)));
            }
      	  Wcount++;
        	   	}
           } while (recCursor.moveToNext());
       }
 		 recCursor.close(); 
 		 dbase1.close();
	}
	  private float loadMonthTotals(String kind, int year, int month) {
		  // Builds the month's first and last dates as zero-padded text and sums each day's
		  // records into dayExpenseSums and dayIncomeSums. For year 2011 and month 6 the range is
		  // "2011/06/01" to "2011/06/30". month is 1-based, as in startDate.
		  float dayExpense=0;
		    	  
	       Calendar cal = Calendar.getInstance();
	       cal.set(Calendar.YEAR,year);
	       cal.set(Calendar.MONTH,month-1);
	       cal.set(Calendar.DATE, 1); //重設日期為第一天
	       Integer yearInt = cal.get(Calendar.YEAR);
	       String month2 = AppConfig.twoDigits(cal.get(Calendar.MONTH) + 1);
	       String day2 = AppConfig.twoDigits(1);
	       int yea=cal.get(Calendar.YEAR);
 	   	   String mon=AppConfig.twoDigits(cal.get(Calendar.MONTH) + 1);
 	   	   String day=AppConfig.twoDigits(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
 	   	   String datei = yea + "/" + mon + "/" + day;
		    
	    	  SQLiteDatabase db = dbHelper.getDatabase();
			  // The cursor columns are positional: 0 type, 1 money, 2 account, 3 i_rev1, 4 date.
			  Cursor dayCursor1 = db.rawQuery("select  i_type,i_money,i_account,i_rev1,i_date  FROM rec_table WHERE  i_date>=? and i_date<=? order by i_date ",
		    			new String[] { yearInt + "/" + month2+ "/" + day2, datei });
			  
			  dayExpenseSums.clear();
			  dayIncomeSums.clear();

			  // index by day of month, 1..31
			  for(int i = 0 ; i <= 31; i++)
			  {
				  dayIncomeSums.add(0.0f);
				  dayExpenseSums.add(0.0f);
			  }

		 	    if (dayCursor1.moveToFirst()) {
	 	        do {
	 	        	String tmpData = dayCursor1.getString(4);
	 	        	// The day of month is the third part of the date, so "2011/06/15" adds to slot
	 	        	// 15.
	 	        	int iDay = Integer.parseInt(tmpData.split("/")[2]);
	 	           // i_rev1 is the value tested against hideTransfers here.
	 	           int iType= dayCursor1.getInt(3);
	 	           if ((AppConfig.hideTransfers == true && iType!=1)
	 	      	   			||  (AppConfig.hideTransfers == false)
	 	      	   			)
	 	   	     	{
	 	           // Amounts are scaled by the account rate as in refreshRecords. Two expenses of
	 	           // 100 and 50 on the 15th at rate 1 leave dayExpenseSums[15] at 150.
	 	           float ac = AppConfig.toFloat(AppConfig.valueById(accIds,accRates,dayCursor1.getInt(2)));
	 	    	 if (ac ==0.0f) ac=1.0f;
	 	        	// Type 1 (expense) amounts go into dayExpenseSums and type 2 (income) into
	 	        	// dayIncomeSums. getView shows dayExpenseSums in dayOut with expensePrefix, and
	 	        	// dayIncomeSums in dayIn with incomePrefix.
	 	        	if (dayCursor1.getInt(0)==1 )
	 	        	{
	 	        	 // The assignment goes to the local dayExpense declared above, which hides the
	 	        	 // field. The fields dayExpense and dayIncome are only set by
	 	        	 // DayAdapter.getView.
	 	        	 dayExpense= dayExpenseSums.get(iDay)+(dayCursor1.getFloat(1)*ac);
	 	        	 dayExpenseSums.set(iDay, dayExpense);
	 	        	}
	 	        	 if (dayCursor1.getInt(0)==2 )
	 	        	 {
	 	        	   float temp= dayIncomeSums.get(iDay)+(ac*dayCursor1.getFloat(1));
	 	        	   dayIncomeSums.set(iDay, temp);
	 	        	 }
	 	       	}
	 	        } while (dayCursor1.moveToNext());
	 	  	 }
	 	    
			 	  dayCursor1.close();
				   db.close();
				  
		          return dayExpense;
		    }	  
	
	 /**
	  * Turns a horizontal fling into a month change by calling monthClickListener with the
	  * matching button; all other gestures return false.
	  */
	 public class GestureListener implements GestureDetector.OnGestureListener {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				// A fling that moves more than 250 pixels vertically is treated as a scroll and
				// ignored.
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;

				// The finger must travel over 150 pixels horizontally at more than 200 pixels per
				// second. Starting at x 400 and ending at x 200 moves right to left and goes to
				// the next month; the reverse goes to the previous month.
				if ((e1.getX() - e2.getX()) > 150 && Math.abs(velocityX) > 200) {
					// Fling left
					monthClickListener.onClick(nextMonthButton);
					return true;
				} else if ((e2.getX() - e1.getX()) > 150 && Math.abs(velocityX) > 200) {
					monthClickListener.onClick(lastMonthButton);
					return true;
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		}
	 
	  /**
	   * Draws the month as a 7-column grid: row 0 holds weekday names and the days start in row 1
	   * under the column of the 1st's weekday. Column c stands for Calendar weekday c+1, so column
	   * 0 is Sunday and weekNames must list seven names starting with Sunday.
	   */
	  public class DayAdapter extends BaseAdapter {
	        private String[] weekNames = getString(R.string.weeklist).split(",");
	        private  int firstDayFound=0;
	        private  int firstDayIndex=0;
	        private  int lastRowDone=0;
	        private  int year=2011;
	        private  int month=6;
	        private  int csize=49;
	    	private Context context;
	    	private LayoutInflater inflater;
	    	public DayAdapter(Context c,int y,int m) {
	    		context = c;
	    		inflater = LayoutInflater.from(c);
	    		year=y;
	    		month=m;
	    		firstDayFound=0;
	    		lastRowDone=0;
	    		firstDayIndex=0;
	    		Calendar cal = Calendar.getInstance();
	    		// Positions 0 to 6 already cover weekdays 1 to 7, so this scan always sets
	    		// firstDayIndex to 0 to 6, the 1st's column.
	    		for(int i = 0 ; i <= 48; i++){
	    			int weekday = i % 7 + 1;
	    	        cal.set(Calendar.YEAR,year);
	    	        cal.set(Calendar.MONTH,month - 1);
	    	        cal.set(Calendar.DATE, 1); //重設日期為第一天
	    	        cal.get(Calendar.DAY_OF_WEEK);
	    	        if(firstDayFound == 0)
					{
						cal.set(Calendar.DATE, 1); //重設日期為第一天
					
						if(weekday == cal.get(Calendar.DAY_OF_WEEK))
						{
							firstDayFound = 1;
							firstDayIndex = i;
						}
					}
	    		}
	    		// a month that fits in five week rows needs a shorter grid
	    		if (firstDayIndex + cal.getActualMaximum(Calendar.DAY_OF_MONTH) <= 35)
	    		{
	   			 ViewGroup.LayoutParams parms = dayGrid.getLayoutParams();
	   		      parms.height =  (int) (getResources().getDisplayMetrics().scaledDensity * 240);
	   		    dayGrid.setLayoutParams(parms);   
	    		 csize=42;
	    		}
	    		else
	    		{
	    			ViewGroup.LayoutParams parms = dayGrid.getLayoutParams();
	   		      parms.height =  (int) (getResources().getDisplayMetrics().scaledDensity * 285);
	   		  dayGrid.setLayoutParams(parms);  
	    			csize=49;
	    		}
	    		
	    		// The constructor's index lies in the header row, so firstDayFound is reset for
	    		// getView to find the 1st again in row 1.
	    		firstDayFound=0;
			   
	    	}
	    	
	    	@Override
	    	public int getCount() {
	    		return csize;
	    	}
	    	
	    	@Override
	    	public Object getItem(int position) {
	    		return null;
	    	}
	    	
	    	@Override
	    	public long getItemId(int position) {
	    		return 0;
	    	}
	    	private class DayCellHolder {
	    		TextView dayText;
	    		TextView dayOut;
	    		TextView dayIn;
	    		LinearLayout dayBox;
	    		Drawable dayBackground;
	    	}
			
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		DayCellHolder holder;
	    		if (convertView == null) {
	    			convertView = inflater.inflate(R.layout.day_cell, null);
	    			holder = new DayCellHolder();
	    			
	    			holder.dayText = (TextView) convertView.findViewById(R.id.DayText);
	    			holder.dayOut = (TextView) convertView.findViewById(R.id.DayOut);
	    			holder.dayIn = (TextView) convertView.findViewById(R.id.DayIn);
	    			holder.dayBox = (LinearLayout) convertView.findViewById(R.id.DayBox);
	    			holder.dayBackground = holder.dayBox.getBackground();
	    			convertView.setTag(holder);
	    		} else {
	    			holder = (DayCellHolder) convertView.getTag();
	    		}

	                  // The entry is cleared first so a position drawn again never keeps a day it
	                  // showed before; the branches below set it again where a day belongs.
	                  dayDates.set(position,"");
		            // the first row holds the weekday names
		            if (position <= 6)
		            {
		            	String Wkind= weekNames[position];
		            	holder.dayText.setText(Wkind);
		            	   String temp0="";
		            	   holder.dayOut.setText(temp0);
		            	   holder.dayIn.setText(temp0);
		            	   // Header cells show only the weekday name; the amounts box is hidden.
		            	   holder.dayBox.setVisibility(View.GONE);
		            }
		            else
		            {  
			          	// The cell's column as a Calendar weekday, 1 for Sunday to 7 for Saturday;
			          	// Saturday and Sunday get their own tinted day numbers below.
			          	int weekday = position % 7 + 1;
						String todayS="";
		    	
		    			   Calendar cal = Calendar.getInstance();
		    			   int yea=cal.get(Calendar.YEAR);
			 	   	   	   String mon=AppConfig.twoDigits(cal.get(Calendar.MONTH) + 1);
			 	   	   	   String day00=AppConfig.twoDigits(cal.get(Calendar.DATE));
			 	        // Today as zero-padded year/month/day, compared with each cell's date to
			 	        // highlight today.
			 	        todayS=yea+"/"+mon+"/"+day00; 
				       Calendar cal2 = Calendar.getInstance();
				    
				        cal2.set(Calendar.YEAR,year);
				        cal2.set(Calendar.MONTH,month-1);
				        cal2.set(Calendar.DATE, 1); //重設日期為第一天
				        Integer yearInt = cal2.get(Calendar.YEAR);
				        Integer Monint=cal2.get(Calendar.MONTH) + 1;
				        cal2.get(Calendar.DATE);
				        cal2.get(Calendar.DAY_OF_WEEK);
					    
					    if(firstDayFound == 0)
						{
							cal2.set(Calendar.DATE, 1); //重設日期為第一天
						
							if(weekday == cal2.get(Calendar.DAY_OF_WEEK))
							{
								firstDayFound = 1;
								firstDayIndex = position;
							}
						}
						if (weekday == 7)
				  		 { holder.dayText.setBackgroundColor(Color.argb(102, 119, 255, 119));
						 }
						else if (weekday == 1)
						{
							 holder.dayText.setBackgroundColor(Color.argb(102, 255, 119, 119));
						}
						else
						{
							holder.dayText.setBackgroundColor(Color.argb(68, 85, 85, 85));
						}
						// firstDayFound and firstDayIndex carry state from one getView call to
						// the next. They assume cells are first asked for in rising position order
						// from a new adapter. That is why callers build a new DayAdapter whenever
						// the totals or the selected day change, instead of calling
						// notifyDataSetChanged.
						holder.dayBox.setBackgroundDrawable(holder.dayBackground);
						if (firstDayFound == 1 && position >= firstDayIndex
								&& (position - firstDayIndex) < cal2.getActualMaximum(Calendar.DAY_OF_MONTH))
						{
						   // This maps a cell to its day of month. Here getView finds the 1st
						   // again in row 1, so firstDayIndex is 7 to 13. For example, with
						   // firstDayIndex 10, position 10 is day 1 and position 40 is day 31. The
						   // index reads dayExpenseSums and dayIncomeSums, which only have slots 0
						   // to 31.
						   int index= position - firstDayIndex + 1;
						 
				        	dayExpense = dayExpenseSums.get(index);
				        	dayIncome = dayIncomeSums.get(index);
				        if(csize<=index) csize = index;
						 holder.dayBox.setVisibility(View.VISIBLE);
						 holder.dayText.setText(AppConfig.twoDigits(position - firstDayIndex+1));

						 // A zero total leaves that line empty, so days without records show only
						 // their number.
						 if (dayExpense!=0)
						 holder.dayOut.setText(AppConfig.expensePrefix+AppConfig.currencySymbol+ AppConfig.formatNumber("########0;-#######0", dayExpense));
						 else
						 holder.dayOut.setText("");
						 if (dayIncome!=0)
						 holder.dayIn.setText(AppConfig.incomePrefix+AppConfig.currencySymbol+ AppConfig.formatNumber("########0;-#######0", dayIncome));
						 else
						 holder.dayIn.setText("");
						 // large amounts are shown in units of ten thousand
						 if (AppConfig.formatNumber("########0;-#######0", dayExpense).length()>=6)
						 holder.dayOut.setText(AppConfig.expensePrefix+AppConfig.currencySymbol+ AppConfig.formatNumber("########0;-########0", dayExpense/10000)+"m");
						 if (AppConfig.formatNumber("########0;-#######0", dayIncome).length()>=6)
						 holder.dayIn.setText(AppConfig.incomePrefix+AppConfig.currencySymbol+ AppConfig.formatNumber("########0;-########0", dayIncome/10000)+"m");
						 // This two-digit text is what the day click handlers append to year and
						 // month, so it must match how i_date stores days.
						 dayDates.set(position,  AppConfig.twoDigits(position - firstDayIndex+1));
						 String theDate = yearInt.toString() + "/" + AppConfig.twoDigits(Monint) + "/" + AppConfig.twoDigits(position - firstDayIndex+1);
						 if ( theDate.equalsIgnoreCase(todayS)==true)
						 {
							 holder.dayBox.setBackgroundColor(Color.argb(136, 255, 255, 255));
						 }
						 // This check runs after the today check, so when the chosen day is today,
						 // the chosen-day color wins.
						 if ( theDate.equalsIgnoreCase(curArgs.getString("curDate"))==true)
						 {
							 holder.dayBox.setBackgroundColor(Color.argb(136, 255, 170, 170));
						 }
				        }
						else
						{
							 holder.dayBox.setVisibility(View.VISIBLE);
							 holder.dayText.setText("");
							 holder.dayOut.setText("");
							 holder.dayIn.setText("");
							 dayDates.set(position, "");
						}
				
						if (firstDayFound == 1)
						{
				    		cal2.set( Calendar.DAY_OF_MONTH,1);
						
				    		// Rolling day 1 back by one wraps within the same month, so this gives
				    		// the last day of the month (30 for June). Cells past that index are
				    		// left blank by the range check above.
				    		cal2.roll(Calendar.DAY_OF_MONTH, -1);
							 cal2.get(Calendar.YEAR);
							 cal2.get(Calendar.MONTH);
							 int lastDay =cal2.get(Calendar.DATE);
							 int index= position - firstDayIndex + 1;
						 if (index >= lastDay)
						 {
							 lastRowDone = 1;
						 }
						}
		            }

	    		return convertView;
	    	}
			
	    }
	  /**
	   * Presents the rec* lists as list rows: the count is recIds.size(), so each position indexes
	   * every rec* list. Each row shows account text, date and sub-category, and the amount in
	   * blue with the income prefix and icon for type "2", or in red with the expense prefix and
	   * icon for type "1".
	   */
	  public class RecordAdapter extends BaseAdapter {
		    	private LayoutInflater inflater;
		    	
		    	public RecordAdapter(Context c) {
		    		inflater = LayoutInflater.from(c);
		    	}
		    	
		    	@Override
		    	public int getCount() {
		    		return recIds.size();
		    	}
		    	
		    	@Override
		    	public Object getItem(int position) {
		    		return recIds.get(position);
		    	}
		    	
		    	@Override
		    	public long getItemId(int position) {
		    		return position;
		    	}
		    	private class RecordHolder {
		    		TextView nameView;
		    		TextView moneyView;
		    		TextView dateView;
		    		TextView kindView;
		    		ImageView iconView;
		    	}
				
		    	@Override
		    	public View getView(int position, View convertView, ViewGroup parent) {
		    		RecordHolder holder;
		    		if (convertView == null) {
		    			convertView = inflater.inflate(R.layout.rec_layout, null);
		    			holder = new RecordHolder();
		    			
		    			holder.nameView = (TextView) convertView.findViewById(R.id.fName);
		    			holder.moneyView = (TextView) convertView.findViewById(R.id.fMoney);
		    			holder.dateView = (TextView) convertView.findViewById(R.id.fDate);
		    			holder.kindView = (TextView) convertView.findViewById(R.id.fKind);
		    			holder.iconView = (ImageView) convertView.findViewById(R.id.fIcon);
		    			
		    			convertView.setTag(holder);
		    		} else {
		    			holder = (RecordHolder) convertView.getTag();
		    		}

		                holder.nameView.setText(recAccountTexts.get(position).toString());
		                holder.dateView.setText(recDates.get(position).toString());
		                holder.kindView.setText(recSubKinds.get(position).toString());

	             if (recTypes.get(position).toString().equalsIgnoreCase("2"))
			    	{
          					    	  holder.moneyView.setTextColor(getResources().getColor(R.color.blue));
			        	    holder.moneyView.setText(AppConfig.incomePrefix + " " + AppConfig.currencySymbol + " " +recMoneys.get(position).toString());
			        	    holder.iconView.setImageResource(AppConfig.getIncomeIconResId(CalendarView.this,recIconKeys.get(position).toString()));
			    	}
		    			    	
				    	if (recTypes.get(position).toString().equalsIgnoreCase("1"))
				    	{   
          					    	  holder.moneyView.setTextColor(getResources().getColor(R.drawable.red));
				        	    holder.moneyView.setText(AppConfig.expensePrefix + " " + AppConfig.currencySymbol + " " +recMoneys.get(position).toString());
				        	    holder.iconView.setImageResource(AppConfig.getExpenseIconResId(CalendarView.this,recIconKeys.get(position).toString()));
				    	}

		    		return convertView;
		    	}
		    	
		    	public void removeRecord(int position) {
		    		// A negative position, such as the initial selectedIndex of -1, is ignored.
		    		// Otherwise the same index is removed from all fourteen rec* lists so they
		    		// stay aligned, then the list redraws.
		    		if (position >= 0) {
		    			recIds.remove(position);
		    			recTypes.remove(position);
		    			recMoneys.remove(position);
		    			recAccountTexts.remove(position);
		    			recDates.remove(position);
		    			recFactors.remove(position);
		    			recKindNames.remove(position);
		        	    recSubKinds.remove(position);
		        	    recNotes.remove(position);
		        	    recAccountIds.remove(position);
		        	    recIconKeys.remove(position);
		        	    recGps.remove(position);
		        	    recTypeFlags.remove(position);
		        	    recRemarks.remove(position);
		    			notifyDataSetChanged();
		    		}
		    	}
		    }   
	  
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
	    	// Each of the four request codes reloads on RESULT_OK by calling onCreate with
	    	// curArgs, which keeps the day chosen before the child opened; other results leave the
	    	// screen as it is.
	    	if (requestCode == 1001 && resultCode == RESULT_OK) {
	    		onCreate(curArgs);
	    	}
	    	
	    	if (requestCode == 1002 && resultCode == RESULT_OK) {
	    		onCreate(curArgs);
	    	}
	    	
	    	if (requestCode == 2001 && resultCode == RESULT_OK)
			{
			    		onCreate(curArgs);
			}
			
	    	if (requestCode == 1004 && resultCode == RESULT_OK)
			{
			    		onCreate(curArgs);
			}
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = true;
			
			// Only the first back event, not auto-repeats, finishes the activity, with RESULT_OK
			// and the launch intent, so a caller waiting on request code 1004 reloads; other keys
			// go to the base class.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				setResult(RESULT_OK, originalIntent);
				finish();
				
				result=true;
			 }
			else
			{
				result=super.onKeyDown(keyCode, event);
			 }
				return result;
			}
}
