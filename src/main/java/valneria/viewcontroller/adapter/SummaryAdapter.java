/*
 * Builds four summary rows for the day, week, month and year, with totals taken from the records
 * table. reload runs fillLists, which refills parallel lists (titles, dates, top texts, body
 * texts) in that row order. fillLists first loads account ids and rates, then calls queryTotals.
 * queryTotals runs one query per period, converts each amount by its account's rate and appends
 * one formatted income and one expense string per period. getView reads the same index from every
 * list, so all of them must stay aligned in the order day, week, month, year.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.AppConfig;

import valneria.helper.database.DatabaseHelper;
import valneria.utils.DateUtils;
import valneria.utils.ThemeLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SummaryAdapter extends BaseAdapter {

	private Integer counter = 0;
	private Context context = null;

	/**
	 * accountIds and accountRates are parallel, filled from columns 0 and 2 of acc_table;
	 * AppConfig.valueById takes an account's rate from them by its id.
	 */
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountRates = new ArrayList<String>();

	/**
	 * Each row list holds one entry per row. getCount reads only titles, so every other list must
	 * have at least as many entries as titles.
	 */
	private List<String> titles = new ArrayList<String>();
	private List<String> dates = new ArrayList<String>();

	private List<String> incomeTexts = new ArrayList<String>();
	private List<String> expenseTexts = new ArrayList<String>();

	private List<String> topTexts = new ArrayList<String>();
	private List<String> bodyTexts = new ArrayList<String>();

	private DatabaseHelper dbHelper = null;

	private LayoutInflater inflater;

	public SummaryAdapter(Context context) {
		this.context = context;

		inflater = LayoutInflater.from(this.context);
		counter = 0;

		// The helper must exist before reload, because fillLists and queryTotals both query
		// through it.
		dbHelper = new DatabaseHelper(context);
		reload(context);
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder = null;
		// The background, icon and text sizes are set only when a row view is first inflated. A
		// recycled view keeps the ones chosen for the position it was first built for.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sum_layout, null);
			RelativeLayout sumRow = (RelativeLayout) convertView.findViewById(R.id.bg_sum_row);

			ThemeLib theme = new ThemeLib(context);
			// Theme index 1 and index 2 each get their own row background; every other index,
			// including 0, uses trans_main.
			switch (theme.getThemeIndex()) {
			case 1:
				sumRow.setBackgroundResource(R.drawable.trans2);
				break;
			case 2:
				sumRow.setBackgroundResource(R.drawable.trans3);
				break;
			default:
				sumRow.setBackgroundResource(R.drawable.trans_main);
			}

			holder = new RowHolder();

			holder.name = (TextView) convertView.findViewById(R.id.fName);
			holder.sum = (TextView) convertView.findViewById(R.id.fSum);
			holder.income = (TextView) convertView.findViewById(R.id.fIn);
			holder.date = (TextView) convertView.findViewById(R.id.fDate);
			holder.icon = (ImageView) convertView.findViewById(R.id.fIcon);
			holder.dailyTop = (TextView) convertView.findViewById(R.id.dailyTop);
			holder.dailyBody = (TextView) convertView.findViewById(R.id.dailyBody);

			counter++;

			if (position == 0)
				holder.icon.setImageResource(R.drawable.home_daily);
			if (position == 1)
				holder.icon.setImageResource(R.drawable.home_daily);
			if (position == 2)
				holder.icon.setImageResource(R.drawable.home_daily);
			if (position == 3)
				holder.icon.setImageResource(R.drawable.home_daily);

			// Body text defaults to 12 sp; row 0, which shows the day of the month, uses 20 sp and
			// row 2 uses 14 sp.
			holder.dailyBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			if (position == 0)
				holder.dailyBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			if (position == 2)
				holder.dailyBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}

		holder.name.setText(titles.get(position).toString());
		// The view held as sum shows the income text, and the view held as income shows the
		// expense text.
		holder.sum.setText(incomeTexts.get(position).toString());
		holder.income.setText(expenseTexts.get(position).toString());
		holder.date.setText(dates.get(position).toString());

		holder.dailyTop.setText(topTexts.get(position).toString());

		holder.dailyBody.setText(bodyTexts.get(position).toString());

		return convertView;
	}

	public void reload(Context context) {

		fillLists(context);
	}

	private void fillLists(Context context) {

		accountNames.clear();
		accountIds.clear();
		accountRates.clear();
		// acc_table column 0 is read as the id, column 1 as the name and column 2 as the rate
		// string.
		Cursor account = dbHelper.queryTable("acc_table");

		// With an empty table moveToFirst returns false, so all three account lists stay empty.
		if (account.moveToFirst()) {
			do {
				accountNames.add(account.getString(1));
				accountIds.add(account.getInt(0));
				accountRates.add(account.getString(2));
			} while (account.moveToNext());
		}

		account.close();

		dates.clear();
		dates.add(DateUtils.getDayDate(0));
		dates.add(DateUtils.getWeekDate(1));
		dates.add(DateUtils.getMonthDate(context, 1));
		dates.add(DateUtils.getYearDate(1));

		titles.clear();
		titles.add(context.getResources().getString(R.string.main_sum1));
		titles.add(context.getResources().getString(R.string.main_sum2));

		// When AppConfig.startDay and endDay are both 0, the month row shows the plain title;
		// otherwise the main_sum_user string is appended.
		if (AppConfig.startDay == 0 && AppConfig.endDay == 0)
			titles.add(context.getResources().getString(R.string.main_sum3));
		else
			titles.add(context.getResources().getString(R.string.main_sum3) + context.getResources().getString(R.string.main_sum_user));
		titles.add(context.getResources().getString(R.string.main_sum4));

		Calendar c = Calendar.getInstance();

		topTexts.clear();
		// Top texts: the day's top text, the current year for both the week and month rows, and an
		// empty string for the year row.
		topTexts.add(DateUtils.getDayTopText(0));
		topTexts.add(Integer.toString(c.get(Calendar.YEAR)));
		topTexts.add(Integer.toString(c.get(Calendar.YEAR)));
		topTexts.add("");

		bodyTexts.clear();
		// Body texts: the day of the month, the week label, the month text and the current year.
		bodyTexts.add(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
		bodyTexts.add(context.getResources().getString(R.string.main_week));
		bodyTexts.add(DateUtils.getMonthText(0));
		bodyTexts.add(Integer.toString(c.get(Calendar.YEAR)));

		// dates and titles are cleared and refilled again. These entries, with the weekday text
		// appended to the day date, are the ones getView shows.
		dates.clear();
		dates.add(DateUtils.getDayDate(0) + " " + DateUtils.getWeekdayText(0));
		dates.add(DateUtils.getWeekDate(1));
		dates.add(DateUtils.getMonthDate(context, 1));
		dates.add(DateUtils.getYearDate(1));

		titles.clear();
		titles.add(context.getResources().getString(R.string.main_sum1));
		titles.add(context.getResources().getString(R.string.main_sum2));
		if (AppConfig.startDay == 0 && AppConfig.endDay == 0)
			titles.add(context.getResources().getString(R.string.main_sum3));
		else
			titles.add(context.getResources().getString(R.string.main_sum3) + context.getResources().getString(R.string.main_sum_user));
		titles.add(context.getResources().getString(R.string.main_sum4));

		// Totals run last because they need accountIds and accountRates already filled.
		queryTotals(context);
	}

	private void queryTotals(Context context) {

		SQLiteDatabase db;

		// One database handle serves all four period queries and is closed after the annual
		// totals.
		db = dbHelper.getDatabase();

		incomeTexts.clear();
		expenseTexts.clear();

		Cursor dataCursor = null;
		float totalIn = 0, totalOut = 0;

		/*
		 * Start Daily View
		 */

		dataCursor = db
				.rawQuery("select "
						+ "i_type" + ","
						+ "i_money" + ","
						+ "i_account" + ","
						+ "i_rev1" + " FROM "
						+ "rec_table" + " WHERE "
						+ " "
						+ "i_date" + "=?" + ""
						, new String[] { DateUtils.getDayDate(0) });

		// Totals restart at zero for each period, so each row's sums cover only that period's
		// records.
		totalIn = 0;
		totalOut = 0;
		if (dataCursor.moveToFirst()) {
			do {
				int rev = dataCursor.getInt(3);
				// This test equals !skipMarkedRecords || rev != 1: with skipping on, records whose
				// i_rev1 is 1 are left out of both totals.
				if ((AppConfig.skipMarkedRecords && rev != 1) || (!AppConfig.skipMarkedRecords)) {
					int accountId = dataCursor.getInt(2);
					String accountDes = AppConfig.valueById(accountIds,
							accountRates, accountId);

					// A rate that parses to 0 is replaced by 1. For example, an amount of 50 with
					// rate 0 adds 50, while 50 with rate 0.5 adds 25.
					float exchange = AppConfig.toFloat(accountDes);
					if (exchange == 0)
						exchange = 1;

					// Type 2 (income) adds to income and type 1 (expense) to expense. Any other type is
					// read but counted in neither.
					if (dataCursor.getInt(0) == 2)
						totalIn += dataCursor.getFloat(1) * exchange;
					if (dataCursor.getInt(0) == 1)
						totalOut += dataCursor.getFloat(1) * exchange;

				}
			} while (dataCursor.moveToNext());
		}
		// Each period appends exactly one income and one expense string, so index i of incomeTexts
		// and expenseTexts matches row i of titles.
		incomeTexts.add(AppConfig.incomePrefix + " " + AppConfig.currencySymbol + " "
				+ AppConfig.formatNumber("###,###,##0.##;-###,###,##0.##", totalIn));
		expenseTexts.add(AppConfig.expensePrefix + " " + AppConfig.currencySymbol + " "
				+ AppConfig.formatNumber("###,###,##0.##;-###,###,##0.##", totalOut));

		dataCursor.close();
		/*
		 * End Daily View
		 */
		/*
		 * Start Weekly View
		 */
		dataCursor = db
				.rawQuery("select "
						+ "i_type" + ","
						+ "i_money" + ","
						+ "i_account" + ","
						+ "i_rev1" + " FROM "
						+ "rec_table" + " WHERE "
						+ "i_date"
						+ ">=? and "
						+ "i_date"
						+ " <=?" + ""
						, new String[] { DateUtils.getWeekDate(2), DateUtils.getWeekDate(3) });
		totalIn = 0;
		totalOut = 0;
		if (dataCursor.moveToFirst()) {
			do {
				int rev = dataCursor.getInt(3);
				if ((AppConfig.skipMarkedRecords && rev != 1) || (!AppConfig.skipMarkedRecords)) {
					int accountId = dataCursor.getInt(2);
					String accountDes = AppConfig.valueById(accountIds,
							accountRates, accountId);

					float exchange = AppConfig.toFloat(accountDes);
					if (exchange == 0)
						exchange = 1;

					if (dataCursor.getInt(0) == 2)
						totalIn += dataCursor.getFloat(1) * exchange;
					if (dataCursor.getInt(0) == 1)
						totalOut += dataCursor.getFloat(1) * exchange;
				}
			} while (dataCursor.moveToNext());
		}

		incomeTexts.add(AppConfig.incomePrefix + " " + AppConfig.currencySymbol + " "
				+ AppConfig.formatNumber("###,###,##0.##;-###,###,##0.##", totalIn));
		expenseTexts.add(AppConfig.expensePrefix + " " + AppConfig.currencySymbol + " "
				+ AppConfig.formatNumber("###,###,##0.##;-###,###,##0.##", totalOut));

		dataCursor.close();
		/*
		 * End Weekly View
		 */
		/*
		 * Start Monthly view
		 */
		dataCursor = db
				.rawQuery("select "
						+ "i_type" + ","
						+ "i_money" + ","
						+ "i_account" + ","
						+ "i_rev1" + " FROM "
						+ "rec_table" + " WHERE "
						+ "i_date"
						+ ">=? and "
						+ "i_date"
						+ " <=?" + ""
						, new String[] { DateUtils.getMonthDate(context, 2), DateUtils.getMonthDate(context, 3) });
		totalIn = 0;
		totalOut = 0;
		if (dataCursor.moveToFirst()) {
			do {
				int rev = dataCursor.getInt(3);
				if ((AppConfig.skipMarkedRecords && rev != 1) || (!AppConfig.skipMarkedRecords)) {
					int accountId = dataCursor.getInt(2);
					String accountDes = AppConfig.valueById(accountIds,
							accountRates, accountId);

					float exchange = AppConfig.toFloat(accountDes);
					if (exchange == 0)
						exchange = 1;

					if (dataCursor.getInt(0) == 2)
						totalIn += dataCursor.getFloat(1) * exchange;
					if (dataCursor.getInt(0) == 1)
						totalOut += dataCursor.getFloat(1) * exchange;
				}
			} while (dataCursor.moveToNext());
		}
		incomeTexts.add(AppConfig.incomePrefix + " " + AppConfig.currencySymbol + " "
				+ AppConfig.formatNumber("###,###,##0.##;-###,###,##0.##", totalIn));
		expenseTexts.add(AppConfig.expensePrefix + " " + AppConfig.currencySymbol + " "
				+ AppConfig.formatNumber("###,###,##0.##;-###,###,##0.##", totalOut));

		dataCursor.close();
		/*
		 * End Monthly view
		 */
		/*
		 * Start Annual view
		 */
		dataCursor = db
				.rawQuery("select "
						+ "i_type" + ","
						+ "i_money" + ","
						+ "i_account" + ","
						+ "i_rev1" + " FROM "
						+ "rec_table" + " WHERE "
						+ "i_date" + ">=? and "
						+ "i_date" + " <=?" + ""
						 , new String[] { DateUtils.getYearDate(2), DateUtils.getYearDate(3) });

		totalIn = 0;
		totalOut = 0;
		if (dataCursor.moveToFirst()) {
			do {
				int rev = dataCursor.getInt(3);
				if ((AppConfig.skipMarkedRecords && rev != 1) || (!AppConfig.skipMarkedRecords)) {
					int accountId = dataCursor.getInt(2);
					String accountDes = AppConfig.valueById(accountIds,
							accountRates, accountId);

					float exchange = AppConfig.toFloat(accountDes);
					if (exchange == 0)
						exchange = 1;

					if (dataCursor.getInt(0) == 2)
						totalIn += dataCursor.getFloat(1) * exchange;
					if (dataCursor.getInt(0) == 1)
						totalOut += dataCursor.getFloat(1) * exchange;
				}

			} while (dataCursor.moveToNext());
		}
		incomeTexts.add(AppConfig.incomePrefix + " " + AppConfig.currencySymbol + " "
				+ AppConfig.formatNumber("###,###,##0.##;-###,###,##0.##", totalIn));
		expenseTexts.add(AppConfig.expensePrefix + " " + AppConfig.currencySymbol + " "
				+ AppConfig.formatNumber("###,###,##0.##;-###,###,##0.##", totalOut));

		dataCursor.close();
		/*
		 * End Annual view
		 */

		db.close();
	}

	private class RowHolder {
		private TextView name;
		private TextView date;
		private TextView sum;
		private TextView income;
		private ImageView icon;

		private TextView dailyTop;
		private TextView dailyBody;
	}
}
