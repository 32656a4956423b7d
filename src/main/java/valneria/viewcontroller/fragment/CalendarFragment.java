/*
 * Shows one month as a tappable day grid above a list of records, with a day line giving a chosen
 * date, its weekday and its net total. State lives in the fields: monthOffset picks the shown
 * month, startDate and endDate are recomputed from it through DateUtils, curDate is the chosen
 * day, and selectedDay is the grid cell of the last tapped day. Tapping a day rebuilds the grid
 * and reloads the list, while the month buttons and the month and year labels only redraw the grid
 * through updateMonth. Long presses and the add button open menus that start
 * ExpenseManagerController or RecView for a result, and a RESULT_OK return triggers reload. Dates
 * are handled as strings split on '/' into year, month counted from 1, and day.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.RecView;
import valneria.viewcontroller.adapter.CalendarAdapter;
import valneria.viewcontroller.adapter.RecordAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The record listeners cast getActivity() to MainMenu, so the host activity must be a MainMenu.
 */
public class CalendarFragment extends Fragment {

	private View.OnTouchListener touchListener;

	private Button lastMonthButton, nextMonthButton, addButton;
	private ListView recordList;
	private TextView queryRangeText, yearText, dateText, moneyText;

	public RecordAdapter listAdapter;
	/**
	 * Replaced by a new instance on every day tap, so a reference taken earlier may point at an
	 * adapter no longer attached to calendarGrid.
	 */
	public CalendarAdapter calendarAdapter;
	public GridView calendarGrid;

	/**
	 * queryBundle holds the query passed to listAdapter.loadRecords. It starts as the very same
	 * Bundle as defaultBundle and is swapped for a new one on each day tap. defaultBundle keeps
	 * the creation-time curDate that the month buttons return to.
	 */
	private Bundle queryBundle, defaultBundle;
	private SharedPreferences preferences;

	/**
	 * Number of months away from the month of the default dates: 0 is that month and -1 the one
	 * before. It is passed to DateUtils.getMonthDate to derive startDate and endDate.
	 */
	private int monthOffset;
	/**
	 * Strings whose first three '/'-separated parts are read as year, month from 1 and day.
	 * startDate gives the shown month, and curDate is the chosen day, which can lie in another
	 * month once the month or year label is tapped.
	 */
	private String startDate, endDate, curDate;

	/**
	 * Row index of the last clicked or long-pressed record. It is kept in a field because the
	 * dialog callback's own position parameter hides the outer one.
	 */
	private Integer selectedPosition = -1;
    /**
     * Grid cell index of the last tapped day, not a day number. The menu branches read 0 as no day
     * chosen and fall back to another day.
     */
    private int selectedDay = 0;

	/**
	 * Receives any request code started here. Only RESULT_OK reloads, so a cancelled editor leaves
	 * the list and grid untouched.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			this.reload();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calendarview, null);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference is stored as a string, so it is parsed here, and a non-numeric value
		// would throw NumberFormatException and abort view creation. The result goes into a static
		// AppConfig field, so it affects every reader of that field.
		AppConfig.calendarDisplayMode = Integer.parseInt(preferences.getString("keyCalendarDisplay", "0"));

		LinearLayout bgCalendar = (LinearLayout) view.findViewById(R.id.bg_calendar);

		dateText = (TextView) view.findViewById(R.id.text_date);
		moneyText = (TextView) view.findViewById(R.id.text_money);

		// init query bundle
		defaultBundle = new Bundle();
		defaultBundle.putString("kind", "-1");
		defaultBundle.putString("curDate", DateUtils.getDayDate(0, 0));
		defaultBundle.putString("startDate", DateUtils.getMonthDate(getActivity(), 2));
		defaultBundle.putString("endDate", DateUtils.getMonthDate(getActivity(), 3));
		defaultBundle.putInt("add", 0);

		// The fields copy the defaults so later month changes can recompute them while
		// defaultBundle keeps the originals.
		startDate = defaultBundle.getString("startDate");
		endDate = defaultBundle.getString("endDate");
		curDate = defaultBundle.getString("curDate");
		monthOffset = defaultBundle.getInt("add");

		// This assigns the reference rather than a copy: until the first day tap, queryBundle and
		// defaultBundle are the same object.
		queryBundle = defaultBundle;

		// query date text
		queryRangeText = (TextView) view.findViewById(R.id.cal_queryRange);
		yearText = (TextView) view.findViewById(R.id.cal_year);
		String[] monArray = getString(R.string.monlist).split(",");
		Calendar cal = Calendar.getInstance();
		// startDate is split into year, month and day. A month part "05" parses to 5 and picks
		// monArray[4], so R.string.monlist must hold twelve comma-separated names.
		String sArray[] = startDate.split("/");
		cal.set(Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]), Integer.parseInt(sArray[2]));
		queryRangeText.setText(monArray[Integer.parseInt(sArray[1]) - 1]);
		yearText.setText(sArray[0]);

		// show the calendar
		calendarGrid = (GridView) view.findViewById(R.id.gridview);
		// Records are loaded and the selected date is marked before the adapter is attached, so
		// the first draw already shows them. updateDateInfo at the end of this method also reads
		// this adapter's day totals.
		calendarAdapter = new CalendarAdapter(getActivity(), calendarGrid, Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]));
		calendarAdapter.loadMonthRecords(getActivity(), Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]));
		calendarAdapter.setSelectedDate(curDate);
		calendarGrid.setAdapter(calendarAdapter);

		calendarGrid.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// leave touch handling to the grid itself
				return false;
			}
		});
		calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
				// Fetched inside the handler so it reflects the adapter attached now, which a
				// previous tap may have replaced.
				List<String> cellTexts = calendarAdapter.getCellTexts();
				Bundle newQueryBundle;
				// Cells with empty text carry no day; taps on them change nothing.
				if (!cellTexts.get(position).toString().equalsIgnoreCase("")) {
					// Stores the cell index, and getSelectedDayText turns it back into day text
					// through the cell texts.
					selectedDay = position;
					AppConfig.init(getActivity());
					// Year and month come from startDate, which is the shown month. The day is the
					// tapped cell's text, unpadded, so cell text "7" makes curDate end in "/7".
					String sArray[] = startDate.split("/");
					newQueryBundle = new Bundle();
					// The new query keeps the current range and changes only curDate. Only these
					// three keys are put into it.
					newQueryBundle.putString("startDate", queryBundle.getString("startDate"));
					newQueryBundle.putString("endDate", queryBundle.getString("endDate"));
					newQueryBundle.putString("curDate", sArray[0] + "/" + sArray[1] + "/" + cellTexts.get(selectedDay));
					curDate = sArray[0] + "/" + sArray[1] + "/" + cellTexts.get(selectedDay);
					queryBundle = newQueryBundle;
					// A fresh adapter is built and attached instead of calling setupCalendar, so
					// the grid redraws with the new selection and the month's records reloaded.
					calendarAdapter = new CalendarAdapter(getActivity(), calendarGrid, Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]));
					calendarAdapter.loadMonthRecords(getActivity(), Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]));
					calendarAdapter.setSelectedDate(curDate);
					calendarGrid.setAdapter(calendarAdapter);
					// queryBundle now points to newQueryBundle, so later reloads and onResume
					// query the same tapped day.
					listAdapter.loadRecords(getActivity(), newQueryBundle);
					listAdapter.notifyDataSetChanged();
					// Runs after the new adapter has loaded the month, because updateDateInfo
					// reads the day total from it.
					updateDateInfo(curDate);
				}
			}
		});
		calendarGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long arg3) {
				List<String> cellTexts = calendarAdapter.getCellTexts();
				// A long press on an empty cell leaves selectedDay as it was.
				if (!cellTexts.get(position).toString().equalsIgnoreCase("")) {
					// A long press also changes the day used by the add button menu, while curDate
					// and the grid selection stay as they were.
					selectedDay = position;
					List<String> itemList = new ArrayList<String>();
					itemList.add(getResources().getString(R.string.main_menua));
					itemList.add(getResources().getString(R.string.main_menub));
					itemList.add(getResources().getString(R.string.main_menuc));
					final CharSequence[] item = (String[]) itemList.toArray(new String[itemList.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// The three choices start ExpenseManagerController with modeType 1, 2 and 3
					// under request codes 1001, 1002 and 3001. Item 0 starts checked, but choosing
					// any item dismisses the dialog at once.
					builder.setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							dialog.cancel();
							if (position == 0) {
								Intent intent = new Intent();
								intent.setClass(getActivity(), ExpenseManagerController.class);
								Calendar cal = Calendar.getInstance();
								String sArray[] = startDate.split("/");
								cal.set(Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]), Integer.parseInt(sArray[2]));
								Bundle bundle = new Bundle();
								
								bundle.putString("kind", "1001");
								// exdate joins the shown month with the pressed cell's day,
								// zero-padded by getSelectedDayText, so cell "7" gives a date
								// ending "/07".
								bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + getSelectedDayText());
							
								bundle.putInt("modeType", 1);
								intent.putExtras(bundle);
								// Started from the fragment, so the result comes back to
								// onActivityResult here.
								startActivityForResult(intent, 1001);

								getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
							}

							if (position == 1) {
								Intent intent = new Intent();
								intent.setClass(getActivity(), ExpenseManagerController.class);
								Calendar cal = Calendar.getInstance();
								String sArray[] = startDate.split("/");
								cal.set(Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]), Integer.parseInt(sArray[2]));
								Bundle bundle = new Bundle();
								bundle.putString("kind", "1002");
								bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + getSelectedDayText());;
								bundle.putInt("modeType", 2);
								intent.putExtras(bundle);
								startActivityForResult(intent, 1002);
								getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
							}

							if (position == 2) {
								Intent intent = new Intent();
								intent.setClass(getActivity(), ExpenseManagerController.class);
								Calendar cal = Calendar.getInstance();								
								String sArray[] = startDate.split("/");
								cal.set(Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]), Integer.parseInt(sArray[2]));
								Bundle bundle = new Bundle();								
								// selectedDay was just set to the pressed cell, so the fallback to
								// startDate's own day applies only when that cell is index 0.
								if( selectedDay != 0) {
									bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + getSelectedDayText());
								} else {
									bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + sArray[2]);
								}
								bundle.putInt("modeType", 3);
								intent.putExtras(bundle);
								startActivityForResult(intent, 3001);
								getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
							}
						}
					});

					builder.setTitle(getResources().getString(R.string.main_menu3_title));
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int w) {
							d.cancel();
						}
					});
					AlertDialog ad = builder.create();
					ad.show();
					// The haptic pulse follows showing the dialog and lasts
					// AppConfig.vibrateDuration milliseconds. It happens only when the vibrate
					// setting is on.
					if (AppConfig.vibrateEnabled) {
						// get Vibrator object
						Vibrator vibrator;
						vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						// for some time
						vibrator.vibrate(AppConfig.vibrateDuration);
					}
				}
				// Returning true consumes the long press even on an empty cell, so the grid does
				// not also deliver an item click for it.
				return true;
			}
		});

		// get ListView object from xml
		recordList = (ListView) view.findViewById(R.id.cal_reclist);

		// Create the adapter that lists the records of the query bundle
		listAdapter = new RecordAdapter(getActivity());
		// The first load uses queryBundle, which at this point is defaultBundle itself.
		listAdapter.loadRecords(getActivity(), queryBundle);

		// Assign adapter to ListView
		recordList.setAdapter(listAdapter);
		recordList.setOnTouchListener(touchListener);
		recordList.setOnItemClickListener(recordClickListener);
		recordList.setOnItemLongClickListener(recordLongClickListener);

		ColorDrawable lineColor = new ColorDrawable(getResources().getColor(R.color.list_line));
		recordList.setDivider(lineColor);
		// setDividerHeight takes pixels, so the divider is one pixel whatever the screen density.
		recordList.setDividerHeight(1);
		registerForContextMenu(recordList);

		lastMonthButton = (Button) view.findViewById(R.id.mBtnLastMonth);
		nextMonthButton = (Button) view.findViewById(R.id.mBtnNextMonth);
		addButton = (Button) view.findViewById(R.id.mBtnCalAdd);

		// Both month buttons share one listener, which tells them apart by comparing the clicked
		// view with the button fields.
		lastMonthButton.setOnClickListener(monthChangeListener);
		nextMonthButton.setOnClickListener(monthChangeListener);
		addButton.setOnClickListener(addClickListener);

		// Tapping either the month name or the year returns the grid to offset 0.
		queryRangeText.setOnClickListener(todayListener);
		yearText.setOnClickListener(todayListener);

		this.updateDateInfo(curDate);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		listAdapter.loadRecords(getActivity(), queryBundle);
		/* Apply Button and Theme Color */
        applyTheme();
		this.reload();
	}
	
    /*
     * Apply Theme color
     */
    private void applyTheme(){
    	ThemeLib mTheme = new ThemeLib(getActivity());
		
    	// The bottom bar is found in the activity's layout, not in this fragment's view, so the
    	// host layout must contain R.id.bottom.
    	getActivity().findViewById(R.id.bottom)
    	.setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.BottomBtnBG));
    	
    	// dateText and moneyText take the theme's button text color, while the month and year
    	// labels take its plain text color.
    	dateText.setTextColor(ContextCompat.getColor(getActivity(), mTheme.getResId(ThemeLib.EBgMode.BtnTextColor)));
    	moneyText.setTextColor(ContextCompat.getColor(getActivity(), mTheme.getResId(ThemeLib.EBgMode.BtnTextColor)));
    	
    	queryRangeText.setTextColor(ContextCompat.getColor(getActivity(), mTheme.getResId(ThemeLib.EBgMode.TextColor)));
    	yearText.setTextColor(ContextCompat.getColor(getActivity(), mTheme.getResId(ThemeLib.EBgMode.TextColor)));

		String themeNumber = String.valueOf(mTheme.getThemeIndex());

		getActivity().findViewById(R.id.bottom).setBackgroundResource(mTheme.getResId(ThemeLib.EBgMode.BottomBtnBG));
		// Theme index 0 overrides the values set above with its own bottom background and white
		// day-line text.
		if( themeNumber.equalsIgnoreCase("0") ) {
			getActivity().findViewById(R.id.bottom).setBackgroundResource(R.drawable.bottom_btn_bg0);
			dateText.setTextColor(Color.WHITE);
			moneyText.setTextColor(Color.WHITE);
		}   		
    }

	/**
	 * Recomputes the range from monthOffset, reloads the list with queryBundle, refreshes the day
	 * line and redraws the shown month. Any exception, including a parse error in a date string,
	 * becomes a toast and a stack trace instead of a crash.
	 */
	public void reload() {
		try {
			if (queryBundle != null) {
				if (listAdapter == null)
					listAdapter = new RecordAdapter(getActivity());
				listAdapter.loadRecords(getActivity(), queryBundle);
				listAdapter.notifyDataSetChanged();
				startDate = DateUtils.getMonthDate(getActivity(), 2, monthOffset);
				endDate = DateUtils.getMonthDate(getActivity(), 3, monthOffset);
				// curDate's total is read from its own month, which need not be the month shown.
				String cArray[] = curDate.split("/");
				calendarAdapter.loadMonthRecords(getActivity(), Integer.parseInt(cArray[0]), Integer.parseInt(cArray[1]));
				// This step must come before updateMonth. updateDateInfo reads the total while the
				// adapter holds curDate's month, and updateMonth then reloads the adapter with the
				// shown month. Swapping the two steps would read the total from the wrong month.
				updateDateInfo(curDate);
				String sArray[] = startDate.split("/");
				updateMonth(sArray[0], sArray[1]);
			}
		} catch (Exception e) {
			AppUtils.showToast(getActivity(), getActivity().getString(R.string.err_0x2001));
			e.printStackTrace();
		}
	}

	/**
	 * Returns the grid to offset 0 without changing curDate or reloading the list. If the grid is
	 * already at offset 0, the tapped cell stays selected.
	 */
	private View.OnClickListener todayListener = new View.OnClickListener() {
		public void onClick(View v) {
			AppConfig.init(getActivity());
			// A day tapped in another month is dropped with it.
			if (monthOffset != 0) selectedDay = 0;
			monthOffset = 0;
			startDate = DateUtils.getMonthDate(getActivity(), 2, monthOffset);
			endDate = DateUtils.getMonthDate(getActivity(), 3, monthOffset);
			String sArray[] = startDate.split("/");
			updateMonth(sArray[0], sArray[1]);
		}
	};

	/**
	 * Vibrates first when the setting is on, then offers four choices: the three
	 * ExpenseManagerController modes of the long-press menu plus a RecView listing.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) { 
			if (AppConfig.vibrateEnabled) {
				// get Vibrator object
				Vibrator vibrator;
				vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				// for some time
				vibrator.vibrate(AppConfig.vibrateDuration);
			}
			List<String> itemList = new ArrayList<String>();
			itemList.add(getResources().getString(R.string.main_menua));
			itemList.add(getResources().getString(R.string.main_menub));
			itemList.add(getResources().getString(R.string.main_menuc));
			itemList.add(getResources().getString(R.string.main_menud));
			final CharSequence[] item = (String[]) itemList.toArray(new String[itemList.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int position) {
					dialog.cancel();
					if (position == 0) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), ExpenseManagerController.class);
						Calendar cal = Calendar.getInstance();
						String sArray[] = startDate.split("/");
						// replace the day with today's day of month
						sArray[2] = AppConfig.twoDigits(cal.get(Calendar.DAY_OF_MONTH));
						Bundle bundle = new Bundle();

						bundle.putString("kind", "1001");
						// With a tapped day, its cell text is used. Otherwise today's day of
						// month, placed in sArray[2] above, is joined with the shown month's year
						// and month.
						if( selectedDay != 0) {
							bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + getSelectedDayText());
						} else {
							bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + sArray[2]);
						}				
						
						bundle.putInt("modeType", 1);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1001);

						getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
					}

					if (position == 1) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), ExpenseManagerController.class);
						Calendar cal = Calendar.getInstance();
						
						String sArray[] = startDate.split("/");
						sArray[2] = AppConfig.twoDigits(cal.get(Calendar.DAY_OF_MONTH));
						Bundle bundle = new Bundle();
						bundle.putString("kind", "1002");
						bundle.putInt("modeType", 2);
						if( selectedDay != 0) {
							bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + getSelectedDayText());                                     
						} else {
							bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + sArray[2]);
						}						
						intent.putExtras(bundle);
						startActivityForResult(intent, 1002);

						getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
					}

					if (position == 2) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), ExpenseManagerController.class);
						Calendar cal = Calendar.getInstance();
						
						String sArray[] = startDate.split("/");
						sArray[2] = AppConfig.twoDigits(cal.get(Calendar.DAY_OF_MONTH));
						Bundle bundle = new Bundle();
						if( selectedDay != 0) {
							bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + getSelectedDayText());
						} else {
							bundle.putString("exdate", sArray[0] + "/" + sArray[1] + "/" + sArray[2]);
						}				
						bundle.putInt("modeType", 3);
						intent.putExtras(bundle);
						startActivityForResult(intent, 3001);

						getActivity().overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
					}

					// The fourth choice opens RecView for a one-day range whose start and end are
					// the same date: the tapped day, or today's day number in the shown month.
					if (position == 3) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), RecView.class);
						Calendar cal = Calendar.getInstance();
						int today = cal.get(Calendar.DAY_OF_MONTH);
						
						String sArray[] = startDate.split("/");
						
						cal.set(Integer.parseInt(sArray[0]), Integer.parseInt(sArray[1]), Integer.parseInt(sArray[2]));
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						if( selectedDay != 0) {
							bundle.putString("startDate", sArray[0] + "/" + sArray[1] + "/" + getSelectedDayText());
							bundle.putString("endDate", sArray[0] + "/" + sArray[1] + "/" + getSelectedDayText());
						} else {
							bundle.putString("startDate", sArray[0] + "/" + sArray[1] + "/" + AppConfig.twoDigits(today));
							bundle.putString("endDate", sArray[0] + "/" + sArray[1] + "/" + AppConfig.twoDigits(today));
						}
						bundle.putInt("wedget", 1);
						intent.putExtras(bundle);
						// No transition override is applied here, unlike the other choices. The
						// result still arrives in onActivityResult, under request code 2001.
						startActivityForResult(intent, 2001);
					}

				}
			});

			builder.setTitle(getResources().getString(R.string.main_menu3_title));
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int w) {
					d.cancel();
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
		}
	};

	/**
	 * Moves monthOffset by one per tap, clears the tapped day and resets curDate to the
	 * creation-time date in defaultBundle. Only the grid and labels are redrawn, and the record
	 * list keeps its last query.
	 */
	private View.OnClickListener monthChangeListener = new View.OnClickListener() {
		public void onClick(View v) {
			AppConfig.init(getActivity());
			// Any other view leaves the offset as it was and only redraws.
			if (v == lastMonthButton)
				monthOffset--;
			else if (v == nextMonthButton)
				monthOffset++;

			startDate = DateUtils.getMonthDate(getActivity(), 2, monthOffset);
			endDate = DateUtils.getMonthDate(getActivity(), 3, monthOffset);
			curDate = defaultBundle.getString("curDate");
			selectedDay = 0;
			String sArray[] = startDate.split("/");
			updateMonth(sArray[0], sArray[1]);

		}
	};
	
	/**
	 * Reads the text of cell selectedDay from the current adapter. An empty cell gives "01" and a
	 * single character is left-padded, so "7" becomes "07" while "12" is returned unchanged.
	 */
	private String getSelectedDayText() {
		String selectedDate = calendarAdapter.getCellTexts().get(selectedDay);
		
		if( AppUtils.isEmpty( selectedDate ) ) {
			selectedDate = "01";
		} else if (selectedDate.length() <= 1)  {
			selectedDate = "0" + selectedDate;
		}
		return selectedDate;
	}

	/**
	 * Reuses the existing adapter through setupCalendar, or builds one if there is none. It then
	 * loads that month's records, marks curDate, reattaches the adapter and notifies the grid.
	 * Month strings parse with leading zeros, so "05" gives 5 and the label monArray[4].
	 */
	private void updateMonth(String year, String month) {
		String[] monArray = getString(R.string.monlist).split(",");
		if (calendarAdapter == null) {
			calendarAdapter = new CalendarAdapter(getActivity(), calendarGrid, Integer.parseInt(year), Integer.parseInt(month));
		} else {
			calendarAdapter.setupCalendar(getActivity(), calendarGrid, Integer.parseInt(year), Integer.parseInt(month));
		}
		calendarAdapter.loadMonthRecords(getActivity(), Integer.parseInt(year), Integer.parseInt(month));
		calendarAdapter.setSelectedDate(curDate);
		calendarGrid.setAdapter(calendarAdapter);
		calendarAdapter.notifyDataSetChanged();
		queryRangeText.setText(monArray[Integer.valueOf(month) - 1]);
		yearText.setText(year);
	}

	private void updateDateInfo(String date) {
		// The date needs at least three '/'-separated numeric parts. Otherwise the indexing or the
		// parsing below throws.
		String sArray[] = date.split("/");
		String[] dayArray = getString(R.string.weeklist).split(",");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.valueOf(sArray[0]));
		// Calendar.MONTH counts from 0 while the string month counts from 1, hence the minus one.
		// The three set calls are resolved together at the next get, so their order does not
		// matter.
		cal.set(Calendar.MONTH, Integer.valueOf(sArray[1]) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(sArray[2]));
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
		// weeklist from 0. That list must start with Sunday and hold seven names.
		Integer dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		dateText.setText(date + "  " + dayArray[dayOfWeek]);
		// The total comes from the month the adapter loaded last, looked up by day number. reload
		// loads curDate's month just before calling this.
		float dayTotal = calendarAdapter.getDayNet(Integer.valueOf(sArray[2]));
		// A screen view is recorded on every call: at creation, on each day tap and on each
		// reload.
		AnalyticsHelper.trackScreen(getActivity(), "/CalendarUpdateInfo");

		// The sign is written separately and a negative total is negated, so formatNumber always
		// receives a value of zero or more. For example, -12.5 is formatted as 12.5 after
		// expensePrefix and the currency symbol. Zero takes the positive sign.
		if (dayTotal >= 0) {			
			moneyText.setText(getString(R.string.pre_total) + AppConfig.incomePrefix + AppConfig.currencySymbol
					+ AppConfig.formatNumber("###,###,##0.##;-##,###,##0.##", dayTotal));
		} else {
			moneyText.setText(getString(R.string.pre_total) + AppConfig.expensePrefix + AppConfig.currencySymbol
					+ AppConfig.formatNumber("###,###,##0.##;-##,###,##0.##", -dayTotal));
		}

		
	}	

	/**
	 * Offers edit, map and delete for the pressed record. Delete goes through a confirm dialog,
	 * and only a confirmed deletion removes the record and refreshes the fragments.
	 */
	private AdapterView.OnItemLongClickListener recordLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long arg3) {
			selectedPosition = position;
			List<String> itemList = new ArrayList<String>();
			itemList.add(getResources().getString(R.string.rec_menu1));
			itemList.add(getResources().getString(R.string.rec_menu2));
			itemList.add(getResources().getString(R.string.rec_menu3));
			final CharSequence[] item = (String[]) itemList.toArray(new String[itemList.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int position) {
					dialog.cancel();
					if (position == 0) {
						// refreshFragments runs right after openEditor returns.
						listAdapter.openEditor(getActivity(), selectedPosition);
						((MainMenu) getActivity()).refreshFragments();
					}
					if (position == 1) {
						listAdapter.showMap(getActivity(), selectedPosition);
					}
					if (position == 2) {
						DialogUtilis.showConfirm(getActivity(), getString( R.string.alert_title ), getString( R.string.title_delete_sure ), new DialogUtilis.ConfirmCallback() {
							
							@Override
							public void onConfirm(boolean isConfirm) {
								if( isConfirm ) {
									listAdapter.deleteRecord(getActivity(), selectedPosition);
									((MainMenu) getActivity()).refreshFragments();
								}
								
							}
						});
					}
				}
			});
			builder.setTitle(getResources().getString(R.string.main_menu3_title));
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int w) {
					d.cancel();
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
			if (AppConfig.vibrateEnabled) {
				// get Vibrator object
				Vibrator vibrator;
				vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				// for some time
				vibrator.vibrate(AppConfig.vibrateDuration);
			}
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};

	/**
	 * A single tap goes straight to the editor for that row and then asks MainMenu to refresh its
	 * fragments. The cast fails if the host is another kind of activity.
	 */
	private AdapterView.OnItemClickListener recordClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			selectedPosition = position;
			AppConfig.init(getActivity());
			listAdapter.openEditor(getActivity(), selectedPosition);
			((MainMenu) getActivity()).refreshFragments();
		}
	};
}
