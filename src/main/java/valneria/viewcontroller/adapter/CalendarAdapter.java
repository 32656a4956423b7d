/*
 * Fills a month grid of up to seven rows of seven cells. The first row holds weekday names; the
 * rows below hold the days of the set month, each showing its expense and income totals as dots or
 * amounts. setupCalendar fixes the month, sizes the GridView for five or six week rows and loads
 * account rates; loadMonthRecords then sums the month's records into per-day lists that getView
 * reads. The cell for day 1 is found while cells are bound, through the shared firstDayFound and
 * firstDayIndex fields, so the layout depends on the order in which getView is called.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
	private LayoutInflater inflater;
    private String[] weekNames = null;
    private Context context = null;

    /**
     * Flag (0 or 1) and cell position of day 1. Both are set in setupCalendar for the size check,
     * then searched for again in getView.
     */
    private int firstDayFound = 0;
    private int firstDayIndex = 0;
    private int overflowDone = 0;

    /**
     * Month is 1-based; it is lowered by one wherever it is passed to Calendar.
     */
    private int year = 2011;
    private int month = 6;

    /**
     * Number of cells reported by getCount: 42 for the header row plus five weeks, 49 for six
     * weeks.
     */
    private int cellCount = 7* 7;
    
    /**
     * Per-cell day text: two digits for day cells and blank for headers and padding. Callers read
     * it through getCellTexts.
     */
    private List<String> cellTexts = new ArrayList<String>();
    
    /**
     * Totals of the cell being bound, copied from the per-day lists in getView.
     */
    private float dayOutTotal = 0;
    private float dayInTotal = 0;
    
    /**
     * Indexed by day of month, 1 to 31, once loadMonthRecords has filled them; index 0 stays at
     * zero.
     */
    private List<Float> inByDay = new ArrayList<Float>();
    private List<Float> outByDay = new ArrayList<Float>();

    /**
     * Compared against the zero-padded year/MM/dd strings built in getView, so it must use that
     * form to be highlighted.
     */
    private String selectedDate = null;
    
    /**
     * Parallel lists: the same index holds one account's id, name, rate and balance.
     */
    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accountRates = new ArrayList<String>();
    private List<String> accountBalances = new ArrayList<String>();

	public CalendarAdapter(Context context, GridView gvCalendar, int year, int month) {
        this.context = context;
        setupCalendar(context, gvCalendar, year, month);
    }

	public void setupCalendar(Context context, GridView gvCalendar, int year, int month) {
        // weeklist must split on commas into at least seven names, one for each header cell.
        this.weekNames = context.getString(R.string.weeklist).split(",");

        inflater = LayoutInflater.from(context);
        
        this.year = year;
        this.month = month;

        firstDayFound = 0;
        overflowDone = 0;
        firstDayIndex = 0;
        
        // Adds 49 blank entries so that getView can set any position from 0 to 48.
        for (int i = 0; i < 49; i++) {
        	cellTexts.add("");
        }

        Calendar calendar = Calendar.getInstance();
        // Cell numbers map to weekdays 1 (Sunday) to 7 (Saturday), matching Calendar.DAY_OF_WEEK.
        // The first cell from 0 to 6 whose weekday equals that of day 1 becomes firstDayIndex.
        for (int cellCounter= 0; cellCounter <= 48; cellCounter++) {
            int weekday = (cellCounter % 7) + 1;

            calendar.set(Calendar.YEAR, this.year);
            calendar.set(Calendar.MONTH, this.month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.get(Calendar.DAY_OF_WEEK);

            if (firstDayFound == 0) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                if (weekday == calendar.get(Calendar.DAY_OF_WEEK)) {
                    firstDayFound = 1;
                    firstDayIndex = cellCounter;
                }
            }
        }

        // If day 1's column plus the month's length fits in 35 cells, five week rows are enough.
        // Day 1 on a Wednesday gives index 3, and a 30-day month gives 3 + 30 = 33, so 42 cells at
        // 225 scaled units. A 31-day month starting on Saturday gives 6 + 31 = 37, so 49 cells at
        // 266.
        if ((firstDayIndex + calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) <= 35) {
        	ViewGroup.LayoutParams lParam2=gvCalendar.getLayoutParams();
            lParam2.height=(int)(225 * context.getResources().getDisplayMetrics().scaledDensity);
            gvCalendar.setLayoutParams(lParam2);
            this.cellCount = 42;
        } else {
        	ViewGroup.LayoutParams lParam2=gvCalendar.getLayoutParams();
            lParam2.height=(int)(266 * context.getResources().getDisplayMetrics().scaledDensity);
            gvCalendar.setLayoutParams(lParam2);
            this.cellCount = 49;
        }

        // Cleared so that getView finds day 1 again, this time among positions 7 and above, below
        // the header row.
        firstDayFound = 0;
        
        loadAccounts(context);
    }
	
	/**
	 * Reads columns 0, 1, 2 and 4 of acc_table as id, name, rate and balance. The lists are
	 * cleared first so that a repeated setup does not duplicate accounts.
	 */
	private void loadAccounts(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        this.accountNames.clear();
        this.accountIds.clear();
        this.accountBalances.clear();
        this.accountRates.clear();
        
        Cursor dbCursor = helper.queryTable("acc_table");
        if (dbCursor.moveToFirst()) {
            do {
            	accountNames.add(dbCursor.getString(1));
            	accountIds.add(dbCursor.getInt(0));
            	accountBalances.add(dbCursor.getString(4));
            	accountRates.add(dbCursor.getString(2));
            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
        helper.close();
	}
	
	/**
	 * Net of day i as income minus expense, so income 50 and expense 20 give 30. i is a day of the
	 * month, and loadMonthRecords must have run first.
	 */
	public float getDayNet(int i) {
		float ai = this.outByDay.get(i);
		float aj = this.inByDay.get(i);
		
		return aj - ai;
	}

    public float loadMonthRecords(Context context, int year, int month) {
        DatabaseHelper helper = new DatabaseHelper(context);
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        
        // The bounds are zero-padded year/MM/dd strings, from 01 to the month's last day. The text
        // comparison on i_date selects the month only if i_date is stored in the same form.
        String strFromYear = Integer.toString(calendar.get(Calendar.YEAR));
        String strFromMonth = AppConfig.twoDigits(calendar.get(Calendar.MONTH) + 1);
        String strFromDate = AppConfig.twoDigits(1);
        String strToYear = Integer.toString(calendar.get(Calendar.YEAR));
        String strToMonth = AppConfig.twoDigits(calendar.get(Calendar.MONTH) + 1);
        String strToDate = AppConfig.twoDigits(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        strFromDate = strFromYear + "/" + strFromMonth + "/" + strFromDate;
        strToDate = strToYear + "/" + strToMonth + "/" + strToDate;

        SQLiteDatabase db = helper.getDatabase();

        String searchStr = "select  "
            + "i_type" + ","
            + "i_money" + ","
            + "i_account" + ","
            + "i_rev1" + ","
            + "i_date" + "  FROM " + "rec_table"
            + " WHERE  " + "i_date" + ">=? and "
            + "i_date" + "<=? order by "
            + "i_date" + " ";
        String[] args = new String[] {strFromDate, strToDate};

        Cursor dbCursor = db.rawQuery(searchStr, args);

        inByDay.clear();
        outByDay.clear();
        float sumRate = 0;
        
        // 32 slots, so day numbers 1 to 31 index the lists directly.
        for (int i = 0; i <= 31; i ++) {
        	inByDay.add(0.0f);
        	outByDay.add(0.0f);
        }
        if (dbCursor.moveToFirst()) {
            do {
            	String date = dbCursor.getString(4);
            	// The day is the third slash-separated part of i_date, so "07" gives 7.
            	int dayD = Integer.parseInt(date.split("/")[2]);
            	int rev1 = dbCursor.getInt(3);
            	
            	// With skipMarkedRecords set, records whose i_rev1 is 1 are left out; otherwise
            	// every record counts.
            	if (AppConfig.skipMarkedRecords && rev1 != 1 || !AppConfig.skipMarkedRecords) {
            		// The amount is scaled by its account's rate, looked up by account id in the
            		// lists from loadAccounts. A rate of 0 is taken as 1, so 100 at rate 2 adds
            		// 200 and at rate 0 adds 100.
            		float rate = AppConfig.toFloat(AppConfig.valueById(this.accountIds, this.accountRates, dbCursor.getInt(2)));
            		if (rate == 0)
            			rate =1;
            		// Type 1 adds to the day's expense total and type 2 to its income total; other
            		// types add nothing.
            		if (dbCursor.getInt(0) == 1) {
                		sumRate = outByDay.get(dayD) + dbCursor.getFloat(1) * rate;
            			outByDay.set(dayD, sumRate);
            		}
            		if (dbCursor.getInt(0) == 2) {
                		float inSum = inByDay.get(dayD) + rate * dbCursor.getFloat(1);
            			inByDay.set(dayD, inSum);
            		}
            	}
            } while (dbCursor.moveToNext());
        }
        
        dbCursor.close();
        db.close();

        // sumRate holds the updated expense total for the day of the last type-1 record read, or 0
        // when there was none.
        return sumRate;
    }

    public void setSelectedDate(String date) {
    	this.selectedDate = date;
    }
    
    public List<String> getCellTexts() {
    	return this.cellTexts;
    }
    
	@Override
	public int getCount() {
		return this.cellCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DayHolder holder;

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.day_cell, null);
			holder = new DayHolder();

			holder.dayLabel = (TextView)convertView.findViewById(R.id.DayText);
			holder.outText = (TextView)convertView.findViewById(R.id.DayOut);
			holder.inText = (TextView)convertView.findViewById(R.id.DayIn);
			holder.cellBox = (LinearLayout)convertView.findViewById(R.id.DayBox);
			holder.cellBackground = holder.cellBox.getBackground();

			holder.boxMode1 = (LinearLayout)convertView.findViewById(R.id.DayBoxMode1);
			holder.boxMode2 = (LinearLayout)convertView.findViewById(R.id.DayBoxMode2);
			holder.outSpot = (TextView)convertView.findViewById(R.id.DayOutSpot);
			holder.inSpot = (TextView)convertView.findViewById(R.id.DayInSpot);

			if (AppConfig.calendarDisplayMode == 0) {
				holder.boxMode1.setVisibility(LinearLayout.VISIBLE);
				holder.boxMode2.setVisibility(LinearLayout.GONE);
			} else {
				holder.boxMode1.setVisibility(LinearLayout.GONE);
				holder.boxMode2.setVisibility(LinearLayout.VISIBLE);
			}

			convertView.setTag(holder);
		} else {
			holder = (DayHolder)convertView.getTag();
		}
		
		this.cellTexts.set(position, "");
		// Positions 0 to 6 form the header row and show only a weekday name.
		if (position <= 6) {
			holder.dayLabel.setText(this.weekNames[position]);
			holder.outText.setText("");
			holder.inText.setText("");
			holder.cellBox.setVisibility(LinearLayout.GONE);
			holder.outSpot.setVisibility(TextView.GONE);
			holder.inSpot.setVisibility(TextView.GONE);
		} else {
			int weekday = (position % 7) + 1;

			Calendar calendar = Calendar.getInstance();
			// Today's date in the same year/MM/dd form, used for highlighting.
			String nowDateStr = Integer.toString(calendar.get(Calendar.YEAR)) + "/" +
					   AppConfig.twoDigits(calendar.get(Calendar.MONTH) + 1) + "/" +
					   AppConfig.twoDigits(calendar.get(Calendar.DAY_OF_MONTH));

			calendar.set(Calendar.YEAR, this.year);
			calendar.set(Calendar.MONTH, this.month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			Integer displayYear = calendar.get(Calendar.YEAR);
			Integer displayMonth = calendar.get(Calendar.MONTH) + 1;
			Integer displayDay = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.get(Calendar.DAY_OF_WEEK);

			// Day 1's cell is fixed once, at the first bound position whose weekday equals day
			// 1's; later calls reuse it.
			if (firstDayFound == 0) {
				calendar.set(Calendar.DAY_OF_MONTH, 1);
                if (weekday == calendar.get(Calendar.DAY_OF_WEEK)) {
					firstDayFound = 1;
					this.firstDayIndex = position;
				}
			}
			// weekday follows the Calendar constants, so column 6 is Saturday and column 0 is
			// Sunday.
			if (weekday == Calendar.SATURDAY) {
				holder.dayLabel.setBackgroundColor(Color.argb(128, 44, 188, 44));
			} else if (weekday == Calendar.SUNDAY) {
				holder.dayLabel.setBackgroundColor(Color.argb(128, 255, 119, 119));
			} else {
				holder.dayLabel.setBackgroundColor(Color.argb(128, 85, 85, 85));
			}
			
			// Restores the drawable captured at inflate time, clearing a today or selected tint
			// left by a recycled cell.
			holder.cellBox.setBackgroundDrawable(holder.cellBackground);
			// The day number is position - firstDayIndex + 1, shown only from 1 to the month's
			// length. With firstDayIndex 10, position 10 shows 01 and position 39 shows 30.
			if (firstDayFound == 1 && position >= firstDayIndex
					&& (position - firstDayIndex) < calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				int pos = (position - firstDayIndex) + 1;
			    if (pos >= 0) {
			    	try {
				    	dayOutTotal = outByDay.get(pos);
				    	dayInTotal = inByDay.get(pos);
			    	} catch (Exception e) {
						e.printStackTrace();
					}
			    }
			    if (cellCount <= pos) {
			    	cellCount = pos;
			    }
				holder.cellBox.setVisibility(LinearLayout.VISIBLE);
				holder.dayLabel.setText(AppConfig.twoDigits((position - firstDayIndex) + 1));
				// Mode 0 shows a dot for each non-zero total; other modes show the totals as
				// whole-number amounts.
				if (AppConfig.calendarDisplayMode == 0) {
					if (dayOutTotal != 0) {
						holder.outSpot.setVisibility(TextView.VISIBLE);
					} else {
						holder.outSpot.setVisibility(TextView.GONE);
					}
					if (dayInTotal != 0) {
						holder.inSpot.setVisibility(TextView.VISIBLE);
					} else {
						holder.inSpot.setVisibility(TextView.GONE);
					}
				} else {
					if (dayOutTotal != 0) {
						holder.outText.setText(AppConfig.expensePrefix +
								AppConfig.currencySymbol +
								AppConfig.formatNumber("########0;-#######0", dayOutTotal));
					} else {
						holder.outText.setText("");
					}
					if (dayInTotal != 0) {
						holder.inText.setText(AppConfig.incomePrefix +
								AppConfig.currencySymbol +
								AppConfig.formatNumber("########0;-#######0", dayInTotal));
					} else {
						holder.inText.setText("");
					}
					
					// An amount whose formatted text reaches six characters, such as 123456, is
					// shown divided by 10000 with an m suffix, so 123456 becomes 12.3456 before
					// formatting.
					if (AppConfig.formatNumber("########0;-#######0", dayOutTotal).length() >= 6) {
						holder.outText.setText(AppConfig.expensePrefix +
								AppConfig.currencySymbol +
								AppConfig.formatNumber("########0;-########0", dayOutTotal / 10000) + "m");
					}
					if (AppConfig.formatNumber("########0;-#######0", dayInTotal).length() >= 6) {
						holder.inText.setText(AppConfig.incomePrefix +
								AppConfig.currencySymbol +
								AppConfig.formatNumber("########0;-########0", dayInTotal / 10000) + "m");
					}
				}
				this.cellTexts.set(position, AppConfig.twoDigits((position - firstDayIndex) + 1));

				String compareDateStr = displayYear.toString() + "/" +
										AppConfig.twoDigits(displayMonth.intValue()) + "/" +
										AppConfig.twoDigits((position - firstDayIndex) + 1);
				// The selected date is checked after today, so its tint wins when both match. A
				// null selectedDate matches nothing.
				if (compareDateStr.equalsIgnoreCase(nowDateStr)) {
					holder.cellBox.setBackgroundColor(Color.argb(128, 99, 172, 239));
				}
				if (compareDateStr.equalsIgnoreCase(selectedDate)) {
					holder.cellBox.setBackgroundColor(Color.argb(128, 255, 170, 170));
				}
			} else {
				// Cells before day 1 or after the last day stay visible but blank.
				holder.cellBox.setVisibility(LinearLayout.VISIBLE);
				holder.dayLabel.setText("");
				holder.outText.setText("");
				holder.inText.setText("");

				cellTexts.set(position, "");
				holder.outSpot.setVisibility(TextView.GONE);
				holder.inSpot.setVisibility(TextView.GONE);
			}

			if (firstDayFound == 1) {
				// Rolling day 1 back by one wraps within the same month to its last day, e.g. 30
				// for a 30-day month. Cells past that day are left blank by the range check
				// above.
				calendar.set(Calendar.DAY_OF_MONTH, 1);
	            calendar.roll(Calendar.DAY_OF_MONTH, -1);
	            Integer lastYear = calendar.get(Calendar.YEAR);
	            Integer lastMonth = calendar.get(Calendar.MONTH) + 1;
	            Integer lastDay = calendar.get(Calendar.DAY_OF_MONTH);

				// overflowDone becomes 1 once a cell's day number reaches the month's last day.
				if (((position - firstDayIndex) + 1) >= lastDay.intValue()) {
					overflowDone = 1;
				}
			}
		}

		return convertView;
	}

	private class DayHolder {
    	TextView dayLabel;
    	TextView outText;
    	TextView inText;
    	TextView outSpot;
    	TextView inSpot;
    	LinearLayout cellBox;
    	LinearLayout boxMode1;
    	LinearLayout boxMode2;
    	Drawable cellBackground;
    }
}
