/*
 * Shows a bar chart and a matching list of totals for the twelve months of a year (kind "-1") or
 * for each day of a date range (any other kind), as expense (mode 1), income (mode 2) or balance
 * (other modes). onCreate reads the launch extras, loads every account's rate, calls sumAmounts
 * once per bar and stores each result in parallel index-aligned lists that both BarAdapter and the
 * achartengine dataset read. The previous/next buttons and the mode tabs finish this activity and
 * start a new BarChart with changed extras. Tapping a month opens a day chart for that month and
 * tapping a day opens RecView. A RESULT_OK for request 1004 or 2001 runs onCreate again to rebuild
 * every list.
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
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.AppConfig;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.utils.ThemeLib;
import valneria.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.nairteashop.SegmentedControlButton;

/**
 * 條狀圖
 */
public class BarChart extends Activity {
	
	/**
	 * Source of the database that sumAmounts queries; it is created anew on each pass through
	 * onCreate.
	 */
	public DatabaseHelper dbHelper;
	/**
	 * Read once in onCreate to fill the account lists and closed right away.
	 */
	public Cursor accountCursor;
    public BarAdapter adapter;
	private ListView chartList;
    
	/**
	 * Row lists: index i across kindIds, labels, amounts, colors and percents describes one bar
	 * and one list row, so they must grow together. kindIds holds the month index 0..11 in month
	 * mode and the day position from the start date in day mode.
	 */
	private List<Integer> kindIds = new ArrayList<Integer>();
    private List<String> labels = new ArrayList<String>();
    private List<Float> amounts = new ArrayList<Float>();
    private List<Integer> colors = new ArrayList<Integer>();
    private List<String> labelList = new ArrayList<String>();
    /**
     * Filled only in month mode, with the bucket's start and end dates; in day mode they stay
     * empty, so only the month branch of itemClickListener reads them.
     */
    private List<String> rangeStarts = new ArrayList<String>();
        
    private List<String> rangeEnds = new ArrayList<String>();
    private List<Float> percents = new ArrayList<Float>();
    /**
     * Kept as a field because the dialog's Skip callback reads it after onItemClick has returned;
     * -1 until a row is tapped.
     */
    private Integer selectedIndex = -1;

    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accountRates = new ArrayList<String>();

	/**
	 * Denominator for percents; when it is zero or negative every percent is set to 0.
	 */
	private float totalAmount = 0;
	private Button lastButton;
	private Button nextButton;
	private TextView titleView;
	private String kind;
	private String kindPic;
	private String kindText;
	/**
	 * 1 selects expense records (i_type 1), 2 income (i_type 2); sumAmounts treats "3" as no type
	 * filter and returns income minus expense for every mode other than 1 and 2.
	 */
	private int mode;
	/**
	 * Dates are "year/month/day" text split on '/', so each needs exactly three numeric parts
	 * where it is parsed.
	 */
	private String startDate;
	private String endDate;
	private Intent callerIntent;
	/**
	 * Period shift taken from the "add" extra (0 when absent) and passed to DateUtils; previous
	 * and next change it by one and relaunch.
	 */
	private int dateOffset;
	private Bundle extras;
	private String note = "";
	/**
	 * One float[] per chart series; onCreate adds exactly one, matching its single title and
	 * single renderer color.
	 */
	private List<float[]> dataRows = new ArrayList<float[]>();
	private long dayCount =0;
	/**
	 * Extras this instance was launched with, handed back to onCreate when a child returns
	 * RESULT_OK.
	 */
	private Bundle lastExtras;
	
	/**
	 * Thirty colors: month mode takes entry i for month i, so only the first twelve are used; day
	 * mode uses entry 0 for every row.
	 */
	int[] barColors = new int[] {
		Color.rgb(255,102,102),
		Color.rgb(51,102,153),
		Color.rgb(153,204,102),
		Color.rgb(102,204,51),
		Color.rgb(255,204,153),
		Color.rgb(102,204,204),
		Color.rgb(204,153,153),
		Color.rgb(255,102,51),
		Color.rgb(102,255,0),
		Color.rgb(255,204,204),
		Color.rgb(102,102,204),
		Color.rgb(255,204,0),
		Color.rgb(255,153,51),
		Color.rgb(255,153,102),
		Color.rgb(255,153,204),
		Color.rgb(255,102,102),
		Color.rgb(255,204,153),
		Color.rgb(51,102,153),
		Color.rgb(51,204,0),
		Color.rgb(255,153,153),
		Color.rgb(102,153,0),
		Color.rgb(255,102,51),
		Color.rgb(102,255,0),
		Color.rgb(102,204,204),
		Color.rgb(255,204,204),
		Color.rgb(102,102,204),
		Color.rgb(255,204,0),
		Color.rgb(255,153,51),
		Color.rgb(255,153,102),
		Color.rgb(255,153,204)};
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		 
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before any content is set; when onCreate runs again from
		// onActivityResult the content already exists and the call throws, which this catch
		// absorbs.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppConfig.applyLanguage(this, AppConfig.language);
		setContentView(R.layout.barchart);
		AnalyticsHelper.trackScreen(this, "/BarChart");
		LinearLayout layout = (LinearLayout) findViewById(R.id.barchart_area);
		TextView barTitle = (TextView) findViewById(R.id.barchart_title);

        // onCreate can run again on the same instance, so every row list is emptied first; without
        // this, a rebuild would append a second set of rows after the first.
        kindIds.clear();
        labels.clear();
        amounts.clear();
        colors.clear();
        labelList.clear();
        percents.clear();
        rangeStarts.clear();
        rangeEnds.clear();
        dataRows.clear();

        String[] labelStr;
        
    	final CategorySeries series = new CategorySeries(null);
    	
    	// The extras must carry "kind" because it is compared as a string further down; getInt
    	// returns 0 for a missing "mode" or "add".
    	callerIntent = getIntent();
		extras = getIntent().getExtras(); 
		kind = extras.getString("kind");
		kindPic = extras.getString("kindpic");
		kindText = extras.getString("kindtxt");
		mode = extras.getInt("mode");
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
		dateOffset = extras.getInt("add");
    	// sumAmounts compares the mode as text, so it is converted once here.
    	String modeStr = Integer.toString(mode);
  		
  		lastExtras = extras;
		
        dbHelper = new DatabaseHelper(this);
  
        // Load the accounts
        accountNames.clear();
        accountIds.clear();
        accountRates.clear();
        // Column 0 is the id, 1 the name and 2 the type. The three lists stay index-aligned for
        // AppConfig.valueById.
        accountCursor = dbHelper.queryTable("acc_table");
        // An empty account table leaves the three lists empty, and every record is then summed
        // with the rate fallback in sumAmounts.
        if (accountCursor.moveToFirst()) {
            do {
                accountNames.add(accountCursor.getString(1));
                accountIds.add(accountCursor.getInt(0));
                accountRates.add(accountCursor.getString(2));
            } while (accountCursor.moveToNext());
        }   
        accountCursor.close();

	   	totalAmount = 0;
	   	labelStr = getString(R.string.monlist).split(",");
	   	// The short month names need at least twelve comma-separated entries for the month loop.
	   	// The renderer built next holds one series color chosen by mode: one for 1, one for 2, a
	   	// third for any other value.
	   	String[] labelStrShort = getString(R.string.monlist_short).split(",");
	   	// the renderer the chart sets, we add some text labels to replace axis labels
	   	XYMultipleSeriesRenderer renderer = createRenderer(mode == 1? new int[] {Color.rgb(218,153,202)}:
	   		(mode == 2? new int[] {Color.rgb(153,153,202)}: new int[] {Color.rgb(56,160,0)}));
       
        // kind "-1" selects the month view; any other value, such as a month index passed from
        // itemClickListener, selects the day view.
        if (kind.equalsIgnoreCase("-1")) // by month
        {
        	setTitle(getResources().getString(R.string.app_name));
        	if (mode ==1)
        	{
        		barTitle.setText(getResources().getString(R.string.bar_caption1));
        	}else
        		barTitle.setText(getResources().getString(R.string.bar_caption1_in));

        	// Each month is summed between the DateUtils.formatDate results for codes 2 and 3,
        	// which are also stored as that row's range; code 1 gives the row label. Axis labels
        	// are keyed at i + 1, one position per bar.
        	for (int i=0; i < 12; i++) {
	        	renderer.addTextLabel(i + 1, labelStrShort[i]);
		        float amount = this.sumAmounts(modeStr, DateUtils.formatDate(this,i,2, dateOffset), DateUtils.formatDate(this,i,3, dateOffset));
                this.kindIds.add(i);
                this.labels.add(DateUtils.formatDate(this,i,1, dateOffset));
                this.amounts.add(amount);
                this.colors.add(barColors[i]);
                this.rangeStarts.add(DateUtils.formatDate(this,i,2, dateOffset));
                this.rangeEnds.add(DateUtils.formatDate(this,i,3, dateOffset));
                totalAmount = amount + totalAmount; 
	        } 
		}else // by day
		{
			setTitle(getResources().getString(R.string.app_name));

        	if (mode ==1)
        	{
        		barTitle.setText(getResources().getString(R.string.bar_caption2));
        	}else
        		barTitle.setText(getResources().getString(R.string.bar_caption2_in));

      	  	// Both calendars take the current time of day, and the month text is lowered by one
      	  	// because Calendar months start at 0.
      	  	Calendar calendar = Calendar.getInstance();
      	  	Calendar calendar1 = Calendar.getInstance();
	       
	   		String startA[]=startDate.split("/");
	   		calendar.set(Integer.parseInt(startA[0]) , Integer.parseInt(startA[1])-1, Integer.parseInt(startA[2]));
	   		String endA[]=endDate.split("/");
	   		calendar1.set(Integer.parseInt(endA[0]) , Integer.parseInt(endA[1])-1, Integer.parseInt(endA[2]));

	   		// abs makes the count independent of which date is earlier, but the loop always walks
	   		// forward from startDate. Two dates 30 days apart give dayCount 30 and 31 bars, since
	   		// the loop includes both ends.
	   		dayCount = java.lang.Math.abs(DateUtils.daysBetween(calendar1.getTimeInMillis(),calendar.getTimeInMillis()));
	    	for (int i=0; i <= dayCount; i++) {
	    		int y = calendar.get(Calendar.YEAR);
	    		int m = calendar.get(Calendar.MONTH);
	    		int d =calendar.get(Calendar.DAY_OF_MONTH);
	    		// Zero-padded month and day keep the text range comparison in sumAmounts in date
	    		// order; passing the same string as start and end sums a single day.
	    		String s= y+"/"+AppConfig.twoDigits(m+1)+"/"+AppConfig.twoDigits(d);
	    		renderer.addTextLabel(i + 1, AppConfig.twoDigits(d));
			    float amount = this.sumAmounts(modeStr,s,s);
                this.kindIds.add(i);
                this.labels.add(s);
                this.amounts.add(amount);
                this.colors.add(barColors[0]);			    
                
                totalAmount = totalAmount + amount; 
	    		
	    		// Calendar is lenient by default, so pushing DAY_OF_YEAR past the year's last day
	    		// rolls into the next year.
	    		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+1);
	    	}  		
		}
        float baseAmount = 0;
        // Percent is amount / total * 100: amounts 30 and 70 give total 100 and rows of 30% and
        // 70%. In balance mode a negative day with a positive total yields a negative percent.
        for (int i=0; i < kindIds.size(); i++) {
        	if(totalAmount > 0 ){
        		this.percents.add((float)amounts.get(i)/totalAmount*100);
        	}else{
        		this.percents.add(0.0f);
        	}
        	// Label and amount go into the local CategorySeries; the chart itself is fed from
        	// dataRows further down.
        	series.add(this.labels.get(i)+"("+AppConfig.formatNumber("0",this.percents.get(i))+"%)",this.amounts.get(i));

        	baseAmount+=1;
        }
    
        // The adapter reads the row lists directly, so it is attached only after they are filled.
        adapter = new BarAdapter(this);
        
        chartList = (ListView) findViewById(R.id.barchartlist);
        chartList.setAdapter(adapter); 
        chartList.setOnItemClickListener(itemClickListener);

        titleView = (TextView) findViewById(R.id.barchart_title);
        lastButton = (Button) findViewById(R.id.barchart_last);
        nextButton = (Button) findViewById(R.id.barchart_next);
        lastButton.setOnClickListener(navClickListener);      
        nextButton.setOnClickListener(navClickListener);
        // This second pass sets the same title view again and wins over the caption set above;
        // only here does a mode other than 1 and 2 get its own "_last" caption.
        if (kind.equalsIgnoreCase("-1")) // by month
        {
	        if (mode ==1)
	        {
	        	titleView.setText(getResources().getString(R.string.bar_caption1));
	        }else{
	        	if (mode ==2)
	        		titleView.setText(getResources().getString(R.string.bar_caption1_in));
	        	else
	        		titleView.setText(getResources().getString(R.string.bar_caption1_last));
	        }
		}else // by day
		{
	        if (mode ==1)
	        {
	        	titleView.setText(getResources().getString(R.string.bar_caption2));
	        }else{
	        	if (mode ==2)
	        		titleView.setText(getResources().getString(R.string.bar_caption2_in));
	        	else
	        		titleView.setText(getResources().getString(R.string.bar_caption2_last));

	        }
		}
        
        // English segment labels get a smaller text size.
        if (AppConfig.language.equalsIgnoreCase("en"))
        {
        	SegmentedControlButton seg_1 = (SegmentedControlButton) findViewById(R.id.opt_1);        		
        	SegmentedControlButton seg_2 = (SegmentedControlButton) findViewById(R.id.opt_2);        		
        	SegmentedControlButton seg_3 = (SegmentedControlButton) findViewById(R.id.opt_3);        		
    		seg_1.setTextSize(11);
    		seg_2.setTextSize(11);
    		seg_3.setTextSize(11);
        }
        
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		// Sizes scale with the screen width, falling back to 320 if reading it fails. At width
		// 720: 12 Y labels, value text 7, legend height 72, label text 18 and axis titles 24,
		// after integer division.
		int scrWidth = 320;
		try
		{
			Display display = getWindowManager().getDefaultDisplay();   
			scrWidth = display.getWidth();
		}catch(Exception ex){
			
		}
		// The later setZoomEnabled(false, false) overrides this one, leaving only horizontal
		// panning.
		renderer.setZoomEnabled(true, false);
		renderer.setXLabels(0);
		renderer.setYLabels(scrWidth/60);

		renderer.setXAxisMin(0);
		renderer.setYAxisMin(0);
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		renderer.setChartValuesTextSize(scrWidth/100);
		renderer.setLegendHeight(scrWidth/10);
		renderer.setPanEnabled(true,false);
		renderer.setZoomEnabled(false, false);

		// The X range starts at 0..10, so about ten bars show at once and the rest are reached by
		// panning.
		renderer.setXAxisMax(10);
		renderer.setLabelsTextSize(scrWidth/40);
		renderer.setAxisTitleTextSize(scrWidth/30);

		// fully transparent white
		renderer.setGridColor(0x00FFFFFF);

		// Axes, margins, grid and background are all set fully transparent, so the themed layout
		// background shows through.
		int background = 0x00FFFFFF;
    	renderer.setAxesColor(background);
    	renderer.setMarginsColor(background);
    		
    	renderer.setBarSpacing(0.5);

		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(0x00FFFFFF);
		ThemeLib themeLib = new ThemeLib(this);
		int textC = Color.WHITE; 
		// Themes 0 to 2 get black axis labels and any other theme white; applyTheme uses the same
		// split for the list background.
		switch (themeLib.getThemeIndex())
		{
			case 0: case 1: case 2:
				textC = Color.BLACK;
				renderer.setXLabelsColor(textC);
				renderer.setYLabelsColor(0, textC);
				break;
			default:
				textC = Color.WHITE;
				renderer.setXLabelsColor(textC);
				renderer.setYLabelsColor(0, textC);
				break;
		}

		// One title means createDataset reads only dataRows.get(0) and builds one series.
		String[] titles = new String[] {"Expense" };
	
		float[] amountList = new float[amounts.size()];
		for (int i=0; i< amounts.size(); i++)
		{
			// The bars get each amount after a round trip through AppConfig.formatNumber("0;-0") and
			// AppConfig.toFloat. The list rows show the raw float.
			amountList[i] = AppConfig.toFloat(AppConfig.formatNumber("0;-0", (float)amounts.get(i)));
		}
		dataRows.add(amountList);

		// The chart view is appended to the layout area after the dataset is complete.
		layout.addView(ChartFactory.getBarChartView(this, 
				createDataset(titles, dataRows), renderer, org.achartengine.chart.BarChart.Type.DEFAULT));
							
        // Switch the mode from the segmented control
    	RadioGroup tabGroup = (RadioGroup) findViewById(R.id.segmented_control);
	    // Registered before tabGroup.check below, so that check fires this listener. Checking the
	    // current mode does nothing, but a mode other than 1 or 2 checks opt_3 and, unless it is
	    // 3, immediately relaunches with mode 3.
	    tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.opt_1:
						if (mode !=1)
							changeMode(1);
						break;
					case R.id.opt_2:
						if (mode !=2)
							changeMode(2);						
						break;
					case R.id.opt_3:
						if (mode !=3)
							changeMode(3);
						break;
					default:
						break;
				}
			}
     });
	 // Segment captions differ between the month view and the day view.
	 if (kind.equalsIgnoreCase("-1")) // by month
	 {
        	SegmentedControlButton seg_1 = (SegmentedControlButton) findViewById(R.id.opt_1);        		
        	SegmentedControlButton seg_2 = (SegmentedControlButton) findViewById(R.id.opt_2);        		
        	SegmentedControlButton seg_3 = (SegmentedControlButton) findViewById(R.id.opt_3);        		
    		seg_1.setText(getString(R.string.bar_switch1));
    		seg_2.setText(getString(R.string.bar_switch2));
    		seg_3.setText(getString(R.string.bar_switch3));

	 }else{
        	SegmentedControlButton seg_1 = (SegmentedControlButton) findViewById(R.id.opt_1);        		
        	SegmentedControlButton seg_2 = (SegmentedControlButton) findViewById(R.id.opt_2);        		
        	SegmentedControlButton seg_3 = (SegmentedControlButton) findViewById(R.id.opt_3);        		
    		seg_1.setText(getString(R.string.bar_day_switch1));
    		seg_2.setText(getString(R.string.bar_day_switch2));
    		seg_3.setText(getString(R.string.bar_day_switch3));
	 }
	 if(mode ==1)
		 tabGroup.check(R.id.opt_1);
	 else if (mode ==2)
		 tabGroup.check(R.id.opt_2);
	 else tabGroup.check(R.id.opt_3);
     	
     // Closes without calling setResult, so the caller does not get the RESULT_OK that the back
     // key sends.
     findViewById(R.id.mBtnCancel).setOnClickListener(new Button.OnClickListener() {
         @Override
         public void onClick(View v) {
     		if (AppConfig.vibrateEnabled)
     		{
     			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
     			vibrator.vibrate(AppConfig.vibrateDuration);	
     		}	
     		finish();      
         }
     });   
     
     findViewById(R.id.mBtnAdd).setOnClickListener(addClickListener);
     // Runs last because it looks up views that setContentView created.
     applyTheme();
	}
	
	/**
	 * Sums amounts over records whose i_date lies between startDate and endDate, both inclusive as
	 * text, each multiplied by its account's rate. Returns expense for "1", income for "2", and
	 * income minus expense otherwise.
	 */
	private float sumAmounts(String modeStr, String startDate, String endDate){
		SQLiteDatabase db = dbHelper.getDatabase();
		
		float amount =0;
		float amountIn =0;
		Cursor result = null;
		// Mode "3" reads every type so both running totals can be filled; for other modes the
		// query keeps only that i_type.
		if(modeStr.equalsIgnoreCase("3"))// no condition on the type
		{
			result = db.rawQuery("select  i_type,i_money,i_account,i_rev1  FROM rec_table WHERE i_date>=? and i_date <=?", new String[]{startDate,endDate});			
		}else
			result = db.rawQuery("select  i_type,i_money,i_account,i_rev1  FROM rec_table WHERE i_type=? and i_date>=? and i_date <=?", new String[]{modeStr,startDate,endDate});
		
		if (result.moveToFirst())
		{
			do 
			{
				// continue inside a do-while jumps to the moveToNext condition, so a skipped
				// record still advances the cursor.
				int rev1 = result.getInt(3);
				// When AppConfig.skipMarkedRecords is set, records with i_rev1 == 1 are left out of every
				// total.
				if (AppConfig.skipMarkedRecords && rev1 == 1)
					continue;
				
				// rate of the record's account; a rate of 0 counts as 1
				float currentRate = AppConfig.toFloat(AppConfig.valueById(accountIds, accountRates, result.getInt(2)));
				
				// A rate of 0 counts as 1, so a record whose account gives no rate still adds its
				// plain amount.
				if (currentRate == 0 ) currentRate = 1;
															
				// Types other than 1 and 2 are read but added to neither total.
				if(result.getInt(0)==1)
				{
					amount = amount + result.getFloat(1)*currentRate;
					
				}
				if(result.getInt(0)==2)
				{
					amountIn = amountIn + currentRate * result.getFloat(1);
				}
				
			}while(result.moveToNext());
		}else{
			amount =0;
			amountIn =0;
		}
		
		result.close();	
		// The database is closed after every call, so each later call relies on getDatabase
		// handing out a usable connection again.
		db.close();
		
		// An expense of 100 at rate 1 and an income of 50 at rate 2 give amount 100 and amountIn
		// 100, so mode "1" returns 100, "2" returns 100 and "3" returns 0.
		float finalA = 0;
		if(modeStr.equalsIgnoreCase("1"))// expense
		{	
			finalA = amount;
		}else if(modeStr.equalsIgnoreCase("2"))// income
		{	
			finalA = amountIn;
		}else
			finalA = amountIn - amount; // balance
		
		return finalA;
	}
	
    /**
     * Gets a renderer with one series renderer per color
     * @param colors the series renderer colors
     * @return the renderer
     */
    protected XYMultipleSeriesRenderer createRenderer(int[] colors) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // Series renderers pair with dataset series by position, so the number of colors has to
        // match the number of series; onCreate passes one of each.
        for (int color : colors) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(color);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }
    
    /**
     * Gets a dataset with one series per title.
     * @param titles the series titles
     * @param dataRows the values of each series
     * @return the XY multiple series dataset
     */
    protected XYMultipleSeriesDataset createDataset(String[] titles, List<float[]> dataRows) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        // The number of titles drives the loop, so dataRows needs at least that many arrays;
        // toXYSeries places the values at consecutive X positions.
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(titles[i]);
            float[] values = (float[]) dataRows.get(i);
            for (float value : values ) {
                series.add(value);
            }
            dataset.addSeries(series.toXYSeries());
        }
        return dataset;
    }
        
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 
    	// 2001 comes from RecView and 1004 from a child BarChart. onCreate rereads getIntent()
    	// rather than its argument, so the rebuild uses the original extras. Other request codes,
    	// including those from the add dialog, leave the screen as it is.
    	if(requestCode==2001 && resultCode==RESULT_OK){
    		onCreate(lastExtras);	
        }
    	if(requestCode==1004 && resultCode==RESULT_OK){
    		onCreate(lastExtras);
        }
    }
    
    // Back key returns to the caller
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean handle;	

       switch (keyCode) {
           case KeyEvent.KEYCODE_BACK:
               // A first back press returns RESULT_OK with the caller's intent, which makes a
               // parent BarChart that used request 1004 rebuild; repeated key events go to the
               // default handling.
               if (event.getRepeatCount() == 0) {                        
           		setResult(RESULT_OK, callerIntent);
       			finish();

                   handle = true;
               } else {
                   handle = super.onKeyDown(keyCode, event);
               }
               break;
           default:
               handle = super.onKeyDown(keyCode, event);
       }
       return handle;
    }

    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View targetView) {
    		if (AppConfig.vibrateEnabled)
    		{
    			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    			vibrator.vibrate(AppConfig.vibrateDuration);	
    		}	
            // Compute the new offset interval
            if (targetView == lastButton) {
                // Each step moves the period by one DateUtils offset unit; the new range is
                // computed only when the bundle below is built.
                --dateOffset;
            }
            if (targetView == nextButton) {
            	++dateOffset;
            }
            // Only the previous and next buttons are given this listener in onCreate.
            if (targetView == titleView) {
            	if (mode == 1) mode =2;
            	else mode = 1; 
            }
        	
    		// This instance closes first and a fresh BarChart carries the new offset, keeping
    		// kind, kind text and mode.
    		setResult(RESULT_CANCELED, callerIntent);
    		finish();

    		Intent intent = new Intent();
			intent.setClass(BarChart.this, BarChart.class);
			Bundle bundle = new Bundle();
			bundle.putString("kind", kind);
			bundle.putString("kindtxt", kindText);
			bundle.putInt("mode", mode);
			// The new range comes from dateOffset through DateUtils.getMonthDate, not from the current
			// startDate.
			bundle.putString("startDate", DateUtils.getMonthDate(BarChart.this,2, dateOffset));
			bundle.putString("endDate", DateUtils.getMonthDate(BarChart.this,3, dateOffset));
			bundle.putInt("add", dateOffset);
			intent.putExtras(bundle);
			BarChart.this.startActivityForResult(intent, 1004);

			
    		// overridePendingTransition exists from API level 5; "previous" slides in from the
    		// left, anything else from the right.
    		int version = Integer.valueOf(android.os.Build.VERSION.SDK).intValue ();
    		if (targetView == lastButton)
    		{
    			if(version  >= 5) {
    				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    			}
    		}else{
    			if(version  >= 5) {
    				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    			}
    		}
    		
        }
    };
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		if (AppConfig.vibrateEnabled)
    		{
    			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    			vibrator.vibrate(AppConfig.vibrateDuration);	
    		}     		
            // Stored before the dialog opens so its Skip callback still knows which month was
            // tapped.
            selectedIndex = position;
            if (kind.equalsIgnoreCase("-1"))
            {
            	// For two specific package names a dialog comes first: its positive button opens a
            	// store page, and its negative button continues to the month's day chart exactly
            	// as the else branch below does.
            	if (getPackageName().toString().equalsIgnoreCase("com.sst.valneria") || getPackageName().toString().equalsIgnoreCase("com.lib.valneria"))
            	{
                    new AlertDialog.Builder(BarChart.this)
                    .setTitle(getResources().getString(R.string.buyex_title))
                    .setMessage(getResources().getString(R.string.buyex_msg2))
                    .setPositiveButton("Market", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
        					Intent intent = new Intent(Intent.ACTION_VIEW, 
        							Uri.parse("market://details?id=com.lib.cwmoneyex")); 
        					startActivity(intent);
                        }
                    })
                    .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                    		Intent intent = new Intent();
                			intent.setClass(BarChart.this, BarChart.class);
                			Bundle bundle = new Bundle();
                			bundle.putInt("type", 1); 
                			bundle.putString("kind", Integer.toString(kindIds.get(selectedIndex)));
                			bundle.putInt("mode", mode);
                			bundle.putString("kindtxt", labels.get(selectedIndex));
                			bundle.putString("startDate", rangeStarts.get(selectedIndex));
                			bundle.putString("endDate", rangeEnds.get(selectedIndex));
                			// dateOffset counts 12 per step, then the tapped index is added and
                			// the current month index subtracted. Offset 0, tapped index 4 and
                			// current month index 2 give 2.
                			bundle.putInt("add", dateOffset * 12 + selectedIndex - Calendar.getInstance().get(Calendar.MONTH));
                			bundle.putInt("wedget", 1);
                			intent.putExtras(bundle);
                			BarChart.this.startActivityForResult(intent, 1004);
                        }
                    })
                    .create()
                    .show();
            	}else
					{

                	Intent intent = new Intent();
        			intent.setClass(BarChart.this, BarChart.class);
        			Bundle bundle = new Bundle();
        			bundle.putInt("type", 1); 
        			bundle.putString("kind", Integer.toString(kindIds.get(selectedIndex)));
        			bundle.putInt("mode", mode);
        			bundle.putString("kindtxt", labels.get(selectedIndex));
        			bundle.putString("startDate", rangeStarts.get(selectedIndex));
        			bundle.putString("endDate", rangeEnds.get(selectedIndex));
        			bundle.putInt("add", dateOffset * 12 + selectedIndex - Calendar.getInstance().get(Calendar.MONTH));
        			bundle.putInt("wedget", 1);
        			intent.putExtras(bundle);
        			BarChart.this.startActivityForResult(intent, 1004);
				}
            }else{
            	// Day labels are already "year/MM/dd", so the tapped row's label serves as both
            	// the start and end of RecView's range.
            	selectedIndex = position;
            	Intent intent = new Intent();
			    intent.setClass(BarChart.this, RecView.class);
			    Bundle bundle = new Bundle();
			    bundle.putInt("type", 1); 	
			    bundle.putString("startDate", labels.get(selectedIndex));
			    bundle.putString("endDate", labels.get(selectedIndex));
			    bundle.putInt("wedget", 1);
			    intent.putExtras(bundle);
			    BarChart.this.startActivityForResult(intent, 2001);
            }
        }
    };

	private View.OnClickListener addClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			
	   		// Vibrate	
			if (AppConfig.vibrateEnabled)
			{
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(AppConfig.vibrateDuration);	
			}

			// Three entries map to item 0, 1 and 2 below; the dialog preselects item 0.
			final List<String> items = new ArrayList<String>();
		       // Here we set up the alert
	        items.add(getResources().getString(R.string.main_menua));
	        items.add(getResources().getString(R.string.main_menub));
	        items.add(getResources().getString(R.string.main_menuc));
	       
		    CharSequence[] str = items.toArray(new String[items.size()]);
		    AlertDialog.Builder builder = new AlertDialog.Builder(BarChart.this);
	        builder.setSingleChoiceItems(str, 0, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int item) {
		      		// The dialog closes before any screen is launched.
		      		dialog.cancel();
					if (item == 0) {
				    	Intent intent = new Intent();
				    	intent.setClass(BarChart.this, ExpenseManagerController.class);
				  	    
				  	    Calendar calendar = Calendar.getInstance();
						
   		      		    // exdate is startDate split on '/' and joined again, so it equals
   		      		    // startDate when it has exactly three parts; fewer parts make the parse
   		      		    // throw.
   		      		    String str[]=startDate.split("/");

   		      		    calendar.set(Integer.parseInt(str[0]) , Integer.parseInt(str[1]), Integer.parseInt(str[2]));
   		      		    
					    Bundle bundle = new Bundle(); 
					    // Items 0 and 1 open the editor with kind 1001 or 1002 and modeType 1 or
					    // 2; item 2 sends no kind and modeType 3.
					    bundle.putString("kind","1001");
					    bundle.putString("exdate", str[0]+"/"+str[1]+"/"+str[2]);
					    bundle.putInt("modeType", 1);
					    
					    intent.putExtras(bundle);
				    
				    	startActivityForResult(intent, 1001);
					}
					if (item == 1) {
						Intent intent = new Intent();
				    	intent.setClass(BarChart.this, ExpenseManagerController.class);
				  	    
				  	    Calendar calendar = Calendar.getInstance();
						
   		      		    String str[]=startDate.split("/");

   		      		    calendar.set(Integer.parseInt(str[0]) , Integer.parseInt(str[1]), Integer.parseInt(str[2]));
   		      		    
					    Bundle bundle = new Bundle(); 
					    bundle.putString("kind","1002");
					    bundle.putString("exdate", str[0]+"/"+str[1]+"/"+str[2]);
					    bundle.putInt("modeType", 2);
					    
					    intent.putExtras(bundle);
				    	startActivityForResult(intent, 1002);
						} 
					
					if (item == 2) {
						Intent intent = new Intent();
				    	intent.setClass(BarChart.this, ExpenseManagerController.class);
				  	    
				  	    Calendar calendar = Calendar.getInstance();
						
   		      		    String str[]=startDate.split("/");

   		      		    calendar.set(Integer.parseInt(str[0]) , Integer.parseInt(str[1]), Integer.parseInt(str[2]));
   		      		    
					    Bundle bundle = new Bundle(); 
					    bundle.putString("exdate", str[0]+"/"+str[1]+"/"+str[2]);
					    bundle.putInt("modeType", 3);
					    
					    intent.putExtras(bundle);
				    
				    	startActivityForResult(intent, 3001);
					} 
					
					if (item == 3) {
								
					    Intent intent = new Intent();
					    intent.setClass(BarChart.this, RecView.class);
				   		Calendar calendar = Calendar.getInstance();
						
			    		calendar.get( Calendar.DAY_OF_MONTH );

			    		String str[]=startDate.split("/");
			    		String end[]=endDate.split("/");
			    		
			    		calendar.set(Integer.parseInt(str[0]) , Integer.parseInt(str[1]), Integer.parseInt(str[2]));

					    Bundle bundle = new Bundle(); 
					    bundle.putInt("type", 1); 
					    bundle.putString("startDate", str[0]+"/"+str[1]+"/"+str[2]);
					    bundle.putString("endDate", end[0]+"/"+end[1]+"/"+end[2]);
					    bundle.putInt("wedget", 1);
					    
					    intent.putExtras(bundle);
					    BarChart.this.startActivityForResult(intent, 2001);

					} 
		      }
	         }); 
	        builder.setTitle(getResources().getString(R.string.main_menu3_title));
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
			     		dialog.cancel();
					}
		     });
	       builder.create().show();
		   return;
		}
	};
	
	/**
	 * Same relaunch as the previous and next buttons, keeping the date offset but changing the
	 * mode; it always slides in from the right.
	 */
	private void changeMode(int newMode)
	{
		if (AppConfig.vibrateEnabled)
		{
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(AppConfig.vibrateDuration);	
		}
		
		// Set before the bundle is built, because the new activity reads the mode from it.
		mode = newMode;
		setResult(RESULT_CANCELED, callerIntent);
		finish();

		Intent intent = new Intent();
		intent.setClass(BarChart.this, BarChart.class);
		Bundle bundle = new Bundle();
		bundle.putString("kind", kind);
		bundle.putString("kindtxt", kindText);
		bundle.putInt("mode", mode);
		bundle.putString("startDate", DateUtils.getMonthDate(BarChart.this,2, dateOffset));
		bundle.putString("endDate", DateUtils.getMonthDate(BarChart.this,3, dateOffset));
		bundle.putInt("add", dateOffset);
		intent.putExtras(bundle);
		BarChart.this.startActivityForResult(intent, 1004);
		int version = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();

		if(version  >= 5) {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
    /**
    * List adapter for the chart rows
    */
    public class BarAdapter extends BaseAdapter {
        /**
         * Created from the activity's context; rows are inflated without a parent.
         */
        private LayoutInflater inflater;
                        
        /**
        * Constructor that is passed the current context
        * @param context is the current context object
        */
        public BarAdapter(Context context)
        {
            this.inflater = LayoutInflater.from(context);               
        }

        /**
        * Returns the number of rows
        * @return total count of rows
        */
        public int getCount()
        {
            // The row count comes from kindIds alone, so colors, labels, percents and amounts must
            // be at least as long.
            return kindIds.size();
        }

        /**
        * Returns the row key at the specified location in the list
        * @param position is the position from top of list
        * @return row key
        */
        public Object getItem(int position) {
            return kindIds.get(position);
        }

        /**
        * Get row ID
        * @param position is the position from top of list
        * @return the position
        */
        public long getItemId(int position) {
            // The id is the row position, which itemClickListener uses to index the row lists.
            return position;

        }

        /**
        * Stores the references to views in a row
        */
        private class RowHolder {
        	TextView titleView;
        	TextView colorView;
        	TextView amountView;
        	ProgressBar progressBar;
        }

        public View getView(int position, View v, ViewGroup vg)
        {
            RowHolder holder;                      
            // A recycled row keeps its RowHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (v == null)
            {
                v = inflater.inflate(R.layout.barchart_rowlayout, null);
               
                holder = new RowHolder();              
                holder.titleView = (TextView)v.findViewById(R.id.barchartTitle);
                holder.colorView = (TextView)v.findViewById(R.id.barchartColor);
                holder.amountView = (TextView)v.findViewById(R.id.barchartOut);
                
                holder.progressBar =(ProgressBar) v.findViewById(R.id.barchartProgress);
                v.setTag(holder);
            }
            else
            {
                holder = (RowHolder)v.getTag();
            }
            holder.colorView.setBackgroundColor(colors.get(position));
            // The list row formats the percent with pattern "" while the chart label uses "0", so
            // the two can show the same percent differently.
            holder.titleView.setText(labels.get(position).toString()+" ("+AppConfig.formatNumber("",percents.get(position)) +"%)");
            holder.amountView.setText(getResources().getString(R.string.pie_total)+" "+AppConfig.currencySymbol+" "+AppConfig.formatMoney(Float.toString(amounts.get(position))));
            // The bar shows the rounded percent: 33.4 becomes 33, and a negative balance percent
            // becomes a negative progress value.
            holder.progressBar.setProgress(Math.round(percents.get(position)));
            return v;
        }
    } 
    
    /**
     * Sets header, background, button and title colors from the current theme's resources.
     */
    private void applyTheme(){
    	ThemeLib themeLib = new ThemeLib(this);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.listHeader);
		header.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.HeaderBG));
		LinearLayout background = (LinearLayout) findViewById(R.id.bg_barchart);
		background.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BG));
		((TextView)findViewById(R.id.mBtnCancel)).setTextColor(ContextCompat.getColorStateList(this,themeLib.getResId(ThemeLib.EBgMode.BtnBackColor))); 
		((TextView)findViewById(R.id.mBtnAdd)).setTextColor(ContextCompat.getColorStateList(this,themeLib.getResId(ThemeLib.EBgMode.BtnBackColor))); 
		((TextView)findViewById(R.id.barchart_title)).setTextColor(ContextCompat.getColor(this,themeLib.getResId(ThemeLib.EBgMode.TextColor))); 
		// Themes 0 to 2 get a white list background to match the black chart labels set in
		// onCreate; other themes stay transparent.
		switch (themeLib.getThemeIndex()) {
		case 0: case 1: case 2:
			((LinearLayout) findViewById(R.id.list)).setBackgroundColor(Color.WHITE); 
			break;
		default:
			((LinearLayout) findViewById(R.id.list)).setBackgroundColor(Color.TRANSPARENT); 
			break;
		}
    }
}
