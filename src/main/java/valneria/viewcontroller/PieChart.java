/*
 * Shows one period's expense or income totals as a pie chart with a matching list, either per
 * top-level kind or, when the "kind" extra is not "-1", per sub-kind of that kind. onCreate reads
 * the intent extras, loads account currencies, sums each kind's records through sumKindAmount or
 * sumSubKindAmount, and fills index-aligned lists that feed both the chart series and
 * KindListAdapter. Changing period, swiping or switching between expense and income finishes this
 * screen and starts a new one with fresh extras. Tapping a list row opens a deeper screen on top,
 * and returning from it with RESULT_OK re-runs onCreate to rebuild everything.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.utils.DateUtils;
import valneria.utils.ThemeLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChart extends Activity {
	
	/**
	 * Parallel per-kind lists filled in the same loop in onCreate, so index i names the same kind
	 * in each; only kinds whose summed amount is nonzero get an entry. kindPercents is appended
	 * afterwards from kindAmounts, and the list adapter reads all of them by row position.
	 */
	private List<Integer> kindIds = new ArrayList<Integer>();
	private List<String> kindNames = new ArrayList<String>();
	private List<Float> kindAmounts = new ArrayList<Float>();
	private List<Integer> sliceColors = new ArrayList<Integer>();
	private List<String> kindIcons = new ArrayList<String>();
	private List<Float> kindPercents = new ArrayList<Float>();
	/**
	 * Row position of the last tapped list item; it stays -1 until a row is clicked and is then
	 * used to index the parallel lists.
	 */
	private Integer selectedIndex = -1;
	
	private String endDate;
	private String startDate;
	
	/**
	 * Filled from acc_table on every onCreate and kept index-aligned, so an account id maps to its
	 * currency value at the same index.
	 */
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountCurrencies = new ArrayList<String>();
	
	private TextView captionView;
	private TextView totalView;
	private RadioGroup segmentedGroup;
		
	private ListView listView;
	
	private Button prevButton;
	private Button nextButton;
	private Button toggleButton;
	
	private SharedPreferences prefs;
	
	/**
	 * "-1" means the top-level kind chart; any other value is a kind id whose sub-kinds are
	 * charted, and kindTitle and kindPicPath then describe that kind.
	 */
	private String kindId;
	private String kindPicPath;
	private String kindTitle;
	private int recordType;
	/**
	 * Period offset taken from the "add" extra; each prev or next navigation shifts it by one and
	 * passes it on, together with the dates derived from it, to the next screen.
	 */
	private int dayOffset;
	private Intent resultIntent;
	public Cursor accountCursor;
	public Cursor kindCursor;	
	public DatabaseHelper dbHelper;
	public KindListAdapter chartAdapter;
	private Bundle argsExtras;
	/**
	 * Holds the launch extras so onActivityResult can hand them to onCreate when it rebuilds the
	 * screen.
	 */
	private Bundle savedExtras; // Bundle instanceState
	// for touch gesture
	private GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;
	
	/**
	 * Thirty slice colours; kinds beyond thirty wrap around through the index modulo 30, so the
	 * 31st kind reuses the first colour.
	 */
	int[] palette = { 
			Color.rgb(246, 155, 66), Color.rgb(129, 195, 29),
			Color.rgb(62, 173, 219), Color.rgb(229, 66, 115), 
			Color.rgb(249, 146, 115), Color.rgb(129, 166, 105),
			Color.rgb(129, 66, 215), Color.rgb(129, 176, 255),
			Color.rgb(129, 106, 225), Color.rgb(169, 166, 215), 
			Color.rgb(199, 206, 195),Color.rgb(229, 196, 185),
			Color.rgb(246,155,66),Color.rgb(129,195,29),
			Color.rgb(62,173,219),Color.rgb(229,66,115),
			Color.rgb(249,166,115),Color.rgb(129,166,115),
			Color.rgb(51,204,0),Color.rgb(255,153,153),
			Color.rgb(102,153,0),Color.rgb(255,102,51),
			Color.rgb(102,255,0),Color.rgb(102,204,204),
			Color.rgb(255,204,204),Color.rgb(102,102,204),
			Color.rgb(255,204,0),Color.rgb(255,153,51),
			Color.rgb(255,153,102),Color.rgb(255,153,204)
	};
	
	/**
	 * Chart period granularity, carried between screens as its int value in the "piemode" extra.
	 */
	public static enum PieMode {
		
		Year(0),
		Month(1);
        private final int value;

        private PieMode(int value) {
                this.value = value;
        }

        public int getValue() {
                return value;
        }

	        /**
	         * Returns the constant whose value matches, or null when none does, so callers need
	         * their own fallback.
	         */
	        public static PieMode fromInt(int i) {
	                for (PieMode type : PieMode.values()) {
	                        if (type.getValue() == i)
	                                return type;
	                }

	                return null;
	        }
	};
	
	/**
	 * Only a default: onCreate overwrites it from the extras before any use.
	 */
	private PieMode pieMode = PieMode.Month;
		
	org.achartengine.GraphicalView chartView = null;
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure to drop the title bar is printed and ignored, so the rest of the layout setup
		// still runs.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			// Ignore
			e.printStackTrace();
		}
		AppConfig.initActivity(PieChart.this, AppConfig.fullScreen);
		setContentView(R.layout.chart);	
		AnalyticsHelper.trackScreen(this, "/PieChart");
        // Shows the pie hint only while the in-memory flag is false, then stores "keyAlert8" as
        // true in the default preferences and sets the flag.
        if (AppConfig.pieHintShown == false) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            AppConfig.showMessage(this, getResources().getString(R.string.pie_hint), true);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("keyAlert8", true);
            editor.commit();
            AppConfig.pieHintShown = true;
        }
        segmentedGroup = (RadioGroup) this.findViewById(R.id.segmented_control);
		captionView = (TextView)this.findViewById(R.id.oCaption);
		totalView = (TextView)this.findViewById(R.id.text_total);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.chart_area);

		Button btAdd = (Button) findViewById(R.id.mBtnAdd);
		btAdd.setOnClickListener(addClickListener);
		
		// onCreate can run again from onActivityResult, so every list is emptied first; without
		// this a rebuild would append a second copy of each kind.
		kindIds.clear();
		kindNames.clear();
		kindAmounts.clear();
		sliceColors.clear();
		kindIcons.clear();
		kindPercents.clear();
		
		CategorySeries series = new CategorySeries(null);		
		DefaultRenderer renderer = new DefaultRenderer();
		resultIntent= this.getIntent();
		
		argsExtras = this.getIntent().getExtras();
		
		// An absent "piemode" extra defaults to 0, which is Year; an unknown number makes fromInt
		// return null and also falls back to Year.
		pieMode = PieMode.fromInt(argsExtras.getInt("piemode", 0));
		if (pieMode == null) {
			pieMode = PieMode.Year;
		}
		
		kindId=argsExtras.getString("kind");
		kindPicPath=argsExtras.getString("kindpic");
		kindTitle=argsExtras.getString("kindtxt");
		recordType=argsExtras.getInt("mode");
		startDate=argsExtras.getString("startDate");
		endDate=argsExtras.getString("endDate");
		dayOffset=argsExtras.getInt("add");
		savedExtras = argsExtras; // for Bundle instanceState
		TextView tt = (TextView)findViewById(R.id.chart_queryRange);
		tt.setText(startDate + "~" + endDate);
		
		// A specific kind shows its title as a fixed caption; only the top-level chart offers the
		// expense/income switch.
		if (kindId.equalsIgnoreCase("-1") == false) {
			captionView.setText(kindTitle);
			segmentedGroup.setVisibility(View.GONE);
			captionView.setVisibility(View.VISIBLE);
		} else {
			segmentedGroup.setVisibility(View.VISIBLE);
			captionView.setVisibility(View.GONE);
		}
		
		dbHelper = new DatabaseHelper(this);
		SQLiteDatabase database = dbHelper.getDatabase();
				
		accountNames.clear();
		accountIds.clear();
		accountCurrencies.clear();
				
		accountCursor = dbHelper.queryTable("acc_table");
			
		// Column 0 is the account id, 1 the name and 2 the currency. accountIds and
		// accountCurrencies stay index-aligned for AppConfig.valueById.
		if (accountCursor.moveToFirst()) {
			do {
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountCurrencies.add(accountCursor.getString(2));
			} while (accountCursor.moveToNext());
		}
		accountCursor.close(); 
		
		int rowCount = 0;
		
		// recordType 0 reads expense kinds and any other value reads income kinds; column 0 is the
		// kind id, 1 its name and 4 its icon.
		if (kindId.equalsIgnoreCase("-1") == true) {
			setTitle(getResources().getString(R.string.app_name)+"- "+ getResources().getString(R.string.pie_kind));
			if (recordType ==0){
				kindCursor= database.rawQuery("select * from kind_table order by sort desc,_id",null);
			}else{
				kindCursor= database.rawQuery("select * from in_kind_table order by sort desc,_id",null);
			}
			
			if (kindCursor.moveToFirst()) {
				do {
					// Each kind costs one query on the record table through sumKindAmount, which
					// needs the account lists above to be loaded already.
					float amount = sumKindAmount(kindCursor.getString(0), startDate, endDate);
					// Kinds with no records in the range sum to 0 and are skipped, so they appear
					// neither in the chart nor in the list.
					if (amount != 0 ) {
						kindIds.add(kindCursor.getInt(0));
						kindNames.add(kindCursor.getString(1));
						kindAmounts.add(amount);
						// rowCount grows only when a kind is kept, so it equals that kind's list
						// index and the swatch here matches the slice colour set from
						// palette[index % 30] below.
						sliceColors.add(palette[(rowCount % 30)]);
						kindIcons.add(kindCursor.getString(4));
						rowCount++;
					}
				} while (kindCursor.moveToNext()); 
			}		 
			kindCursor.close();
			dbHelper.close();
			database.close();
		} else {
			setTitle(getResources().getString(R.string.app_name)+"- "+ getResources().getString(R.string.pie_skind) + "(" + kindTitle + ")");
			if (recordType==0){
				kindCursor= database.rawQuery("select * from kinds_table order by sort desc,_id",null);
			}else{
				kindCursor= database.rawQuery("select * from in_kinds_table order by sort desc,_id",null);
			}
			if (kindCursor.moveToFirst()) {
				do {
					// Column 1 of the sub-kind table holds the parent kind id, so only sub-kinds
					// of kindId are summed; column 2 is the sub-kind name.
					if (kindId.equalsIgnoreCase(kindCursor.getString(1)) == true) {
						float amount = sumSubKindAmount(kindCursor.getString(0), startDate, endDate);
						if (amount != 0 ) {
							kindIds.add(kindCursor.getInt(0));
							kindNames.add(kindCursor.getString(2));
							kindAmounts.add(amount);
							sliceColors.add(palette[(rowCount % 30)]);
							// Sub-kinds take the parent kind's icon from the extras.
							kindIcons.add(kindPicPath);
							rowCount++;
						}
					}
				} while (kindCursor.moveToNext()); 
			}		 
			kindCursor.close();
			database.close();
			dbHelper.close();
		}
		
		// Percentages come from the float total, e.g. amounts 30 and 10 give a total of 40 and 75%
		// and 25%; a zero or negative total gives 0% for every kind to avoid dividing by it.
		float tSum = sumAmounts();
		for (int index=0; index<kindIds.size(); index++) {
			if (tSum > 0) {
				kindPercents.add(kindAmounts.get(index) / tSum * 100);
			} else {
				kindPercents.add((float) 0);
			}
			// The slice label embeds the percent formatted with the "0" pattern, while the slice
			// value stays the raw amount, so achartengine sizes slices by amount.
			series.add(kindNames.get(index) + "(" + AppConfig.formatNumber("0", kindPercents.get(index)) + "%)", 
				kindAmounts.get(index));

			SimpleSeriesRenderer renderer1 = new SimpleSeriesRenderer();
			renderer1.setColor(palette[index % 30]);
			renderer.addSeriesRenderer(renderer1);
		}
			
		chartAdapter = new KindListAdapter(this);
		listView = (ListView) findViewById(R.id.chartlist);
		listView.setAdapter(chartAdapter);
		listView.setOnItemClickListener(itemClickListener);
			
		prevButton = (Button) findViewById(R.id.mBtnLastMonth);
		nextButton = (Button) findViewById(R.id.mBtnNextMonth);
		if (recordType == 1) {
		}
			
		prevButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		
		// Chart text size scales with screen width, e.g. 1080 px gives 36; if the display cannot
		// be read, the 320 default gives 10.
		int tWidth = 320;
		try {
		    Display display = this.getWindowManager().getDefaultDisplay();
		    tWidth = display.getWidth();
		} catch (Exception ex) {};
		renderer.setLabelsTextSize(tWidth / 30);
		renderer.setLegendTextSize(tWidth / 30);
		// themes 0-2 use a light background
		switch (new ThemeLib(PieChart.this).getThemeIndex()) {
			case 0:
			case 1:
			case 2:
				renderer.setAxesColor(Color.BLACK);
				renderer.setLabelsColor(Color.BLACK);
				break;
			default:
				renderer.setAxesColor(Color.WHITE);
				renderer.setLabelsColor(Color.WHITE);
		}
		renderer.setShowAxes(true);
		renderer.setShowGrid(true);
		renderer.setShowLegend(false);
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(true);
		renderer.setScale(1.0f);		
		renderer.setStartAngle(180);

		org.achartengine.chart.PieChart tChart =  
			new org.achartengine.chart.PieChart(series, renderer);
		
		TextView tp = (TextView)findViewById(R.id.text_percentage);
        tp.setVisibility(View.GONE);
        
		chartView = new org.achartengine.GraphicalView(this, tChart);
		
		// Swipes are detected only on the list, where SwipeGestureListener turns horizontal flings
		// into prev or next navigation.
		gestureDetector = new GestureDetector(new SwipeGestureListener());
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		listView.setOnTouchListener(touchListener);
		
		// Marks highlighted only the renderer whose index equals seriesSelection.getPointIndex(), and clears
		// the rest, before chartView.repaint() is called.
		chartView.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				org.achartengine.model.SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
				if (seriesSelection != null) {
					for (int i = 0; i < series.getItemCount(); i++) {
						renderer.getSeriesRendererAt(i).setHighlighted(i == seriesSelection.getPointIndex());
					}
					chartView.repaint();
				}
			}
		});
		layout.addView(chartView);
		
		View btCancel = findViewById(R.id.mBtnCancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Vibration on every button here is gated by the same AppConfig switch and
				// duration.
				if (AppConfig.vibrateEnabled) {
					Vibrator vibrator = (Vibrator) PieChart.this
							.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(AppConfig.vibrateDuration);
				}		
				
				finish();
			}
		});
		
		// 新增TAB切換支出、收入兩種圖表
		segmentedGroup = (RadioGroup) this.findViewById(R.id.segmented_control);
		// Selecting the tab that does not match recordType calls toggleMode, which restarts the
		// screen for the other record type.
		segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.opt_1:
						if (recordType != 0) {
							toggleMode();
						}
						break;
					case R.id.opt_2:
						if (recordType != 1) {
							toggleMode();
						}
						break;
				}
			}
			
		});
		// Checking the tab that already matches recordType fires the listener, but its guards keep
		// toggleMode from running, so setup does not restart the screen.
		if (recordType == 0) {
			segmentedGroup.check(R.id.opt_1);
		} else {
			segmentedGroup.check(R.id.opt_2);
		}
		// Runs after the lists are filled because the total is summed from kindAmounts.
		updateTotal();
		applyTheme();
	}
		
	/**
	 * Sums the money of records of one top-level kind inside [startDate, endDate], both inclusive
	 * as strings compared in the query, each multiplied by the rate of its account's currency
	 * value. Used by onCreate for the top-level chart.
	 */
	private float sumKindAmount(String kindId, String startDate, String endDate) {
		SQLiteDatabase database = dbHelper.getDatabase();
		Cursor subCursor;
        // Income (recordType 1) selects records with i_type 2 and expense selects i_type 1, so
        // only one of amount1 and amount2 ever grows.
        if (recordType == 1) {//in
		subCursor = database.rawQuery(
				"select  "
				+ "i_type" + "," 
				+ "i_money" + "," 
				+ "i_account" 
				+ "  FROM "
				+ "rec_table"  
				+ " WHERE " 
				+ "i_type" + "=2 and "
				+ "i_kind" +"=? and "
				+ "i_date" +">=? and "
				+ "i_date" +" <=?", 
				new String[]{ kindId, startDate, endDate });
        } else {//out
        	subCursor = database.rawQuery(
    				"select  "
    				+ "i_type" + "," 
    				+ "i_money" + "," 
    				+ "i_account" 
    				+ "  FROM "
    				+ "rec_table"  
    				+ " WHERE " 
    				+ "i_type" + "=1 and "
    				+ "i_kind" +"=? and "
    				+ "i_date" +">=? and "
    				+ "i_date" +" <=?", 
    				new String[]{ kindId, startDate, endDate });
        }
		float amount1 = 0;
		float amount2 = 0;
		if (subCursor.moveToFirst()) {
			do {
				// Column 2 is the record's account id, looked up in the account lists to get that
				// account's currency value as the multiplier.
				String tCurrency = AppConfig.valueById(accountIds, accountCurrencies, subCursor.getInt(2));
				float tLocalRate = AppConfig.toFloat(tCurrency);
				// A value that converts to 0 counts as rate 1, e.g. 100 stays 100; a rate of 30
				// would make it 3000.
				if (tLocalRate == 0) {
					tLocalRate = 1;
				}
				
				if (subCursor.getInt(0) == 1) {
					amount1 += subCursor.getFloat(1) * tLocalRate;
				}
				if (subCursor.getInt(0) == 2) {
					amount2 += subCursor.getFloat(1) * tLocalRate;
				}
			} while (subCursor.moveToNext());
		}
		
		subCursor.close();
		database.close();
		//0:Outcome,1:Income
		return recordType == 1 ? amount2 : amount1; 		
	}
		
	/**
	 * Same sum as sumKindAmount, but filters on the sub-kind column i_kinds instead of i_kind;
	 * used when the screen shows one kind's sub-kinds.
	 */
	private float sumSubKindAmount(String kindId, String startDate, String endDate) {
		SQLiteDatabase database = dbHelper.getDatabase();
		Cursor subCursor;
		
		if (recordType == 1) {
		subCursor = database.rawQuery(
				"select  "
				+ "i_type" + "," 
				+ "i_money" + "," 
				+ "i_account" 
				+ "  FROM "
				+ "rec_table"  
				+ " WHERE " 
				+ "i_type" + "=2 and "
				+ "i_kinds" +"=? and "
				+ "i_date" +">=? and "
				+ "i_date" +" <=?", 
				new String[]{ kindId, startDate, endDate });
        } else {
        	subCursor = database.rawQuery(
    				"select  "
    				+ "i_type" + "," 
    				+ "i_money" + "," 
    				+ "i_account" 
    				+ "  FROM "
    				+ "rec_table"  
    				+ " WHERE " 
    				+ "i_type" + "=1 and "
    				+ "i_kinds" +"=? and "
    				+ "i_date" +">=? and "
    				+ "i_date" +" <=?", 
    				new String[]{ kindId, startDate, endDate });
        }
		float amount1 = 0;
		float amount2 = 0;
		if (subCursor.moveToFirst()) {
			do {
				String tCurrency = AppConfig.valueById(accountIds, accountCurrencies, subCursor.getInt(2));
				float tLocalRate = AppConfig.toFloat(tCurrency);
				if (tLocalRate == 0) {
					tLocalRate = 1;
				}
				
				if (subCursor.getInt(0) == 1) {
					amount1 += subCursor.getFloat(1) * tLocalRate;
				}
				if (subCursor.getInt(0) == 2) {
					amount2 += subCursor.getFloat(1) * tLocalRate;
				}
			} while (subCursor.moveToNext());
		}
		
		subCursor.close();
		database.close();
		//0:Outcome,1:Income
		return recordType == 1 ? amount2 : amount1; 		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int tRequestCode = requestCode;
		int tResultCode = resultCode;
		// Only results from requests 2001 and 1004 with RESULT_OK rebuild the screen by re-running
		// onCreate with the launch extras; results from the add menu's requests 1001, 1002 and
		// 3001 leave it as is.
		if (tRequestCode == 2001 && tResultCode == Activity.RESULT_OK) {
			// current activity event "resume"
			onCreate(savedExtras);
		}
		
		if (tRequestCode == 1004 && tResultCode == Activity.RESULT_OK) {
			// current activity event "resume"
			onCreate(savedExtras);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The first Back press, not key repeats, returns RESULT_OK with the launch intent before
    	// finishing, so a parent PieChart waiting on request 1004 rebuilds itself.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	  	    	setResult(RESULT_OK, resultIntent);
	  	    	finish();
	  	    	return true;
    	} 
        
    	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Turns horizontal flings on the list into period navigation by calling navClickListener with
	 * the matching button.
	 */
	public class SwipeGestureListener implements GestureDetector.OnGestureListener {
		public SwipeGestureListener() {
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Flings drifting more than 250 px vertically are treated as scrolling, not swipes.
			if (Math.abs(e1.getY() - e2.getY()) > 250)
				return false;
			// A right-to-left fling, e.g. from x 400 to x 200 (200 > 150) at more than 200 px/s,
			// moves to the next period; the mirror case moves to the previous one.
			if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 200) {
				navClickListener.onClick(nextButton);
				return true;
			} else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 200) {
				navClickListener.onClick(prevButton);
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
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
	 * Handles prev, next and swipe navigation by replacing this screen with a new PieChart for the
	 * shifted period, keeping mode, kind and record type.
	 */
	private View.OnClickListener navClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) PieChart.this
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppConfig.vibrateDuration);
			}
			// Only the identity of the view decides the direction, which is why the swipe listener
			// passes the real button objects.
			if (v == prevButton) {
				dayOffset--;
			}
			if (v == nextButton) {
				dayOffset++;
			}
			
			// 切換模式時
			if (v == toggleButton) {
				if (recordType == 1) {
					recordType = 0;
				} else {
					recordType = 1;
				}
				
				kindId = "-1";
				kindTitle = "";
				kindPicPath = "";
			}
			
			// This screen finishes with RESULT_CANCELED before the replacement starts, so its
			// parent does not rebuild for a mere period change.
			setResult(RESULT_CANCELED, resultIntent);
			finish();
			
			final Intent intent = new Intent();
			intent.setClass(PieChart.this, PieChart.class);
			Bundle bundle = new Bundle();
			bundle.putInt("piemode", pieMode.getValue());
			bundle.putInt("mode", recordType);
			bundle.putString("kind", kindId);
			bundle.putString("kindtxt", kindTitle);
			bundle.putString("kindpic", kindPicPath);
			
			// Both bounds come from DateUtils with the new offset, month or year bounds depending
			// on pieMode.
			switch (pieMode) {
			case Month:
				bundle.putString("startDate", DateUtils.getMonthDate(PieChart.this, 2, dayOffset));
				bundle.putString("endDate", DateUtils.getMonthDate(PieChart.this, 3, dayOffset));
				break;
			case Year:
				bundle.putString("startDate", DateUtils.getYearDate(2, dayOffset));
				bundle.putString("endDate", DateUtils.getYearDate(3, dayOffset));
				break;
			default:
			}
			
			bundle.putInt("add", dayOffset);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1004);
			
			// Slide animations are applied only when the platform SDK level is 5 or higher; going
			// back slides the other way from going forward.
			int version = Integer.valueOf(android.os.Build.VERSION.SDK);
			if (v == prevButton) {
				if (version >= 5) {
		        	  overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);	
		        }
			} else {
				if (version >= 5) {
		        	  overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		        }
			}
		}
		
	};

	/**
	 * Drills down from a tapped row: at top level it opens a sub-kind PieChart for that kind,
	 * otherwise it opens the record list for that sub-kind, both with the same date range.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (AppConfig.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) PieChart.this
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppConfig.vibrateDuration);
			}
			selectedIndex = position;
			
			// At top level the new PieChart gets the row's kind id, icon and name and stays above
			// this screen, so Back returns here with RESULT_OK and triggers a rebuild.
			if (kindId.equalsIgnoreCase("-1") == true) {
				Intent intent = new Intent();
				intent.setClass(PieChart.this, PieChart.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				bundle.putInt("piemode", pieMode.getValue());
				bundle.putInt("mode", recordType);
				bundle.putString("kind", Integer.toString(kindIds.get(selectedIndex)));
				bundle.putString("kindpic", kindIcons.get(selectedIndex));
				bundle.putString("kindtxt", kindNames.get(selectedIndex));
				bundle.putString("startDate", startDate);
				bundle.putString("endDate", endDate);
				bundle.putInt("add", dayOffset);
				bundle.putInt("wedget", 1);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1004);
			} else {
				// At sub-kind level RecView receives type 2 for income and 1 for expense plus the
				// sub-kind id; its RESULT_OK return (request 2001) rebuilds this chart.
				selectedIndex = position;
				Intent intent = new Intent();
				intent.setClass(PieChart.this, RecView.class);
				Bundle bundle = new Bundle();
				if (recordType == 1) {
					bundle.putInt("type", 2);
				} else {
					bundle.putInt("type", 1);
				}
				bundle.putString("kinds", Integer.toString(kindIds.get(selectedIndex)));				
				bundle.putString("startDate", startDate);
				bundle.putString("endDate", endDate);
				bundle.putInt("wedget", 1);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2001);
			}
		}
	};

	/**
	 * Switches between expense and income by finishing this screen and starting a new top-level
	 * PieChart for the other type with the current period offset.
	 */
	private void toggleMode() {
		if (AppConfig.vibrateEnabled) {
			Vibrator vibrator = (Vibrator) PieChart.this
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(AppConfig.vibrateDuration);
		}
		if (recordType == 1) {
			recordType = 0;
		} else {
			recordType = 1;
		}			
		// The kind filter is reset because a kind of one record type cannot be charted under the
		// other.
		kindId = "-1";
		kindTitle = "";
		kindPicPath = "";
		
		setResult(RESULT_CANCELED, resultIntent);
		finish();
		
		final Intent intent = new Intent();
		intent.setClass(PieChart.this, PieChart.class);
		Bundle bundle = new Bundle();
		bundle.putInt("piemode", pieMode.getValue());
		bundle.putInt("mode", recordType);
		bundle.putString("kind", kindId);
		bundle.putString("kindtxt", kindTitle);
		bundle.putString("kindpic", kindPicPath);
		
		switch (pieMode) {
		case Month:
			bundle.putString("startDate", DateUtils.getMonthDate(PieChart.this, 2, dayOffset));
			bundle.putString("endDate", DateUtils.getMonthDate(PieChart.this, 3, dayOffset));
			break;
		case Year:
			bundle.putString("startDate", DateUtils.getYearDate(2, dayOffset));
			bundle.putString("endDate", DateUtils.getYearDate(3, dayOffset));
			break;
		default:
		}
		
		bundle.putInt("add", dayOffset);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1004);
		
		int version = Integer.valueOf(android.os.Build.VERSION.SDK);
		if (version >= 5) {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	/**
	 * Opens a dialog that starts the entry screen for a new record dated at the start of the shown
	 * range.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (AppConfig.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) PieChart.this
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppConfig.vibrateDuration);
			}
			
			List<String> menuItems = new ArrayList<String>();
			menuItems.add(PieChart.this.getResources().getString(R.string.main_menua));
			menuItems.add(PieChart.this.getResources().getString(R.string.main_menub));
			menuItems.add(PieChart.this.getResources().getString(R.string.main_menuc));
			
			CharSequence[] items = menuItems.toArray(new String[menuItems
					.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					PieChart.this);
			// Item 0 starts preselected; tapping any item closes the dialog and launches the
			// matching screen.
			builder.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.cancel();					
							if (item == 0) {
								final Intent intent = new Intent();
								intent.setClass(PieChart.this,
										ExpenseManagerController.class);
								Calendar calendar = Calendar.getInstance();
																
								// startDate must hold at least three "/"-separated numeric parts;
								// otherwise parsing throws before any screen opens.
								String[] tStartDatelist = startDate.split("/");
			
								calendar.set(Integer.parseInt(tStartDatelist[0]), Integer
										.parseInt(tStartDatelist[1]), Integer
										.parseInt(tStartDatelist[2]));

								Bundle bundle = new Bundle();
								// Item 0 passes kind "1001" with modeType 1 and item 1 kind "1002"
								// with modeType 2; item 2 passes no kind and modeType 3.
								bundle.putString("kind", "1001");
								bundle.putString("exdate", tStartDatelist[0]
										+ "/" + tStartDatelist[1] + "/"
										+ tStartDatelist[2]);
								bundle.putInt("modeType", 1);
		
								intent.putExtras(bundle);

								startActivityForResult(intent, 1001);
							}
							if (item == 1) {
								final Intent intent = new Intent();
								intent.setClass(PieChart.this,
										ExpenseManagerController.class);
								Calendar calendar = Calendar.getInstance();
													
								String[] tStartDatelist = startDate.split("/");

								calendar.set(Integer.parseInt(tStartDatelist[0]), Integer
										.parseInt(tStartDatelist[1]), Integer
										.parseInt(tStartDatelist[2]));

								Bundle bundle = new Bundle();
								bundle.putString("kind", "1002");
								bundle.putString("exdate", tStartDatelist[0]
										+ "/" + tStartDatelist[1] + "/"
										+ tStartDatelist[2]);
								bundle.putInt("modeType", 2);

								intent.putExtras(bundle);

								startActivityForResult(intent, 1002);
							}
							if (item == 2) {
								final Intent intent = new Intent();
								intent.setClass(PieChart.this,
										ExpenseManagerController.class);
								Calendar calendar = Calendar.getInstance();
								
								String[] tStartDatelist = startDate.split("/");
			
								calendar.set(Integer.parseInt(tStartDatelist[0]), Integer
										.parseInt(tStartDatelist[1]), Integer
										.parseInt(tStartDatelist[2]));

								Bundle bundle = new Bundle();
								bundle.putString("exdate", tStartDatelist[0]
										+ "/" + tStartDatelist[1] + "/"
										+ tStartDatelist[2]);
								bundle.putInt("modeType", 3);
			
								intent.putExtras(bundle);
			
								startActivityForResult(intent, 3001);
							}
							if (item == 3) {
								final Intent intent = new Intent();
								intent.setClass(PieChart.this,
										RecView.class);
								Calendar calendar = Calendar.getInstance();
								calendar.get(Calendar.DATE);
								
								String[] tStartDatelist = startDate.split("/");
								String[] tEndDatelist = endDate.split("/");
								
								calendar.set(Integer.parseInt(tStartDatelist[0]), Integer
										.parseInt(tStartDatelist[1]), Integer
										.parseInt(tStartDatelist[2]));
			
								Bundle bundle = new Bundle();
								bundle.putInt("type", 1);
								bundle.putString("startDate", tStartDatelist[0] + "/" + tStartDatelist[1] + "/" + tStartDatelist[2]);
								bundle.putString("endDate", tEndDatelist[0] + "/" + tEndDatelist[1] + "/" + tEndDatelist[2]);						
								bundle.putInt("wedget", 1);
								intent.putExtras(bundle);
			
								startActivityForResult(intent, 2001);
							}
						}
					});
			builder.setTitle(PieChart.this.getResources().getString(R.string.main_menu3_title));
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	/**
	 * Binds one list row per kept kind from the activity's parallel lists, so it must be set only
	 * after onCreate has filled them.
	 */
	public class KindListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public KindListAdapter(Context parentContext){
		    inflater = LayoutInflater.from(parentContext); 
		}		
		
		@Override
		public int getCount() {		
			return kindIds.size();
		}

		@Override
		public Object getItem(int position) {			
			// Returns the kind id at that position, while getItemId returns the position itself.
			return kindIds.get(position);
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			RowHolder holder;
			
			// Rows are inflated once and their child views cached in a RowHolder tag, so recycled
			// rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chart_rowlayout, null);
		          
				holder = new RowHolder();
				holder.title = (TextView) convertView.findViewById(R.id.chartTitle);		    	
				holder.colorView = (TextView) convertView.findViewById(R.id.chartColor);
				holder.amountView =(TextView) convertView.findViewById(R.id.chartOut);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chartProgress);		    	
				holder.iconView = (ImageView) convertView.findViewById(R.id.chartIcon);
		    	
		    	convertView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}
			
			holder.colorView.setBackgroundColor(sliceColors.get(position));
			// Unlike the slice label, the row shows the percent formatted with an empty pattern.
			holder.title.setText(kindNames.get(position).toString() + " (" + AppConfig.formatNumber("", kindPercents.get(position)) + "%)");			
			holder.amountView.setText(PieChart.this.getResources().getString(R.string.pie_total) + " " + AppConfig.currencySymbol + " " + AppConfig.formatMoney(Float.toString(kindAmounts.get(position))));
			// Rounded percent drives the bar, e.g. 74.6% becomes 75.
			holder.progressBar.setProgress(Math.round(kindPercents
					.get(position)));
			// Expense and income icons resolve through different lookups, chosen by recordType.
			if (recordType == 0) {
				holder.iconView.setImageResource(AppConfig.getExpenseIconResId(PieChart.this, kindIcons.get(position).toString()));
			} else {
				holder.iconView.setImageResource(AppConfig.getIncomeIconResId(PieChart.this, kindIcons.get(position).toString()));
			}
		
			return convertView;
		}
		
		private class RowHolder {
			
		    TextView title;
		    TextView colorView;
		    TextView amountView;
		    ProgressBar progressBar;
		    ImageView iconView;
		}
	}
	
	/**
	 * Sums the float amounts, so the total and the percentages keep fractional parts.
	 */
	private float sumAmounts() {
		float tTotal = 0f;
		for (Float tAmount : kindAmounts) {
			tTotal += tAmount;
		}
		return tTotal;
	}

	/**
	 * Shows the sum of all kept kind amounts with the app currency symbol.
	 */
	private void updateTotal() {
		float tTotal = sumAmounts();
		totalView.setText(PieChart.this.getResources().getString(R.string.pie_total) + " " + AppConfig.currencySymbol + " " + AppConfig.formatMoney(Float.toString(tTotal)));
	}
	
	/**
	 * Applies theme backgrounds and text colours to the header, page, cancel button and text
	 * labels, then picks the list background by theme index.
	 */
	private void applyTheme() {
		ThemeLib theme = new ThemeLib(PieChart.this);
		RelativeLayout hv = (RelativeLayout)PieChart.this.findViewById(R.id.listHeader);
		int tBackId = theme.getResId(ThemeLib.EBgMode.HeaderBG);
		hv.setBackgroundResource(tBackId);
		
		LinearLayout bg = (LinearLayout)PieChart.this.findViewById(R.id.bg_chart);
		bg.setBackgroundResource(theme.getResId(ThemeLib.EBgMode.BG));
		
		TextView tt = (TextView)PieChart.this.findViewById(R.id.mBtnCancel);
		tt.setTextColor(ContextCompat.getColorStateList(PieChart.this, theme.getResId(ThemeLib.EBgMode.BtnBackColor)));
		
		TextView t1 = (TextView)PieChart.this.findViewById(R.id.chart_queryRange);
		t1.setTextColor(ContextCompat.getColor(PieChart.this, theme.getResId(ThemeLib.EBgMode.TextColor)));
		
		TextView t2 = (TextView)PieChart.this.findViewById(R.id.text_total);
		t2.setTextColor(ContextCompat.getColor(PieChart.this, theme.getResId(ThemeLib.EBgMode.TextColor)));
		
		// themes 0-2 use a light background
		switch (theme.getThemeIndex()) {
			case 0:
			case 1:
			case 2:
				LinearLayout bg2 = (LinearLayout)PieChart.this.findViewById(R.id.list);
				bg2.setBackgroundColor(Color.WHITE);
				break;
			default:
				bg2 = (LinearLayout)PieChart.this.findViewById(R.id.list);
				bg2.setBackgroundColor(Color.TRANSPARENT);
		}
	
	}
}
