package valneria.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.database.Cursor;

import com.google.gson.Gson;
import com.lib.valneria.R;

import valneria.helper.database.DatabaseHelper;
import valneria.model.CycleList;
import valneria.model.CycleRecord;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.MoneyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The recurring ("cycle") records: an expense or income that repeats from its start date (date)
 * to its end date every day, week or month (frequency 0, 1, 2). They are stored as the Gson JSON
 * of a CycleList in the default preferences under "CycleDatas". check() posts every occurrence
 * that has come due into rec_table once; reference keeps the date of the last one posted.
 */
public class CycleStore {

	public interface Callback {
		void onFinished();
	}

	private static final String PREF_KEY = "CycleDatas";

	/**
	 * The stored list as it is (an entry may be null).
	 */
	public ArrayList<CycleRecord> loadCycles(Context context) {
		return load(context, PREF_KEY);
	}

	public CycleRecord getCycle(Context context, int id) {
		return find(context, PREF_KEY, id);
	}

	public void saveCycle(Context context, CycleRecord record, boolean isNew) {
		save(context, PREF_KEY, record, isNew);
	}

	public static int nextCycleId(Context context) {
		return nextId(context, PREF_KEY);
	}

	/**
	 * The names of the periods, indexed by CycleRecord.frequency.
	 */
	public static List<String> getPeriodNames(Context context) {
		List<String> names = new ArrayList<String>();
		names.add(context.getString(R.string.frequency_every_day));
		names.add(context.getString(R.string.frequency_every_week));
		names.add(context.getString(R.string.frequency_every_month));
		return names;
	}

	/**
	 * Posts every occurrence up to today that was not posted yet, each as a record of its kind,
	 * sub-kind, account and item, and changes the account balance as saving that record would
	 * (an expense takes the amount off, an income adds it). Then calls back.
	 */
	public static void check(Context context, Callback callback) {
		ArrayList<CycleRecord> records = load(context, PREF_KEY);
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		String today = format.format(new Date());
		boolean changed = false;
		DatabaseHelper dbHelper = null;
		for (CycleRecord record : records) {
			if (record == null || (record.type != 1 && record.type != 2) || AppUtils.isEmpty(record.money)) {
				continue;
			}
			Date start = parse(format, record.date);
			if (start == null) {
				continue;
			}
			String last = today;
			Date end = parse(format, record.endDate);
			if (end != null && format.format(end).compareTo(today) < 0) {
				last = format.format(end);
			}
			String posted = AppUtils.isEmpty(record.reference) ? "" : record.reference;
			for (int n = 0; ; n++) {
				String date = occurrence(format, start, record.frequency, n);
				if (date.compareTo(last) > 0) {
					break;
				}
				if (date.compareTo(posted) > 0) {
					if (dbHelper == null) {
						dbHelper = new DatabaseHelper(context);
					}
					post(dbHelper, record, date);
					record.reference = date;
					changed = true;
				}
			}
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		if (changed) {
			store(context, PREF_KEY, records);
		}
		if (callback != null) {
			// Called back from the main queue, once the caller's start (and its pages) is done.
			new Handler(Looper.getMainLooper()).post(callback::onFinished);
		}
	}

	private static void post(DatabaseHelper dbHelper, CycleRecord record, String date) {
		String kindId = Integer.toString(record.kindId);
		String subKindId = Integer.toString(record.subKindId);
		String accountId = Integer.toString(record.accountId);
		String itemId = Integer.toString(record.itemId);
		String now = DateUtils.getDateString(1);
		if (record.type == 1) {
			dbHelper.insertRecord(record.money, date, kindId, subKindId, accountId, text(record.remark), itemId, now,
					text(record.photo), text(record.invoice), text(record.gps), text(record.location), "0",
					text(record.rate), "");
		} else {
			dbHelper.insertRecord(record.money, date, kindId, subKindId, accountId, text(record.remark), itemId, now,
					text(record.photo), text(record.invoice), text(record.gps), text(record.location), "0",
					text(record.rate));
		}
		Cursor cursor = dbHelper.getDatabase().rawQuery("select accMoney from acc_table where _id=?",
				new String[] {accountId});
		if (cursor.moveToFirst()) {
			String balance = AppUtils.isEmpty(cursor.getString(0)) ? "0" : cursor.getString(0);
			if (record.type == 1) {
				balance = MoneyUtils.subtract(balance, record.money);
			} else {
				balance = MoneyUtils.add(balance, record.money);
			}
			dbHelper.updateField("acc_table", record.accountId, "accMoney", balance);
		}
		cursor.close();
	}

	/** The n-th date from the start: n days, weeks or months on. */
	private static String occurrence(SimpleDateFormat format, Date start, int frequency, int n) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		switch (frequency) {
			case 0:
				calendar.add(Calendar.DAY_OF_MONTH, n);
				break;
			case 1:
				calendar.add(Calendar.DAY_OF_MONTH, 7 * n);
				break;
			default:
				calendar.add(Calendar.MONTH, n);
				break;
		}
		return format.format(calendar.getTime());
	}

	private static Date parse(SimpleDateFormat format, String date) {
		if (AppUtils.isEmpty(date)) {
			return null;
		}
		try {
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	// The lists below are kept as the Gson JSON of a CycleList in the default preferences under
	// a key: the recurring records here, the templates (RecordHelper) under their own key.

	/**
	 * The record with this id in the list under key, or null.
	 */
	static CycleRecord find(Context context, String key, int id) {
		for (CycleRecord record : load(context, key)) {
			if (record != null && record.id == id) {
				return record;
			}
		}
		return null;
	}

	/**
	 * Adds a new record to the list under key, or replaces the stored one with the same id.
	 */
	static void save(Context context, String key, CycleRecord record, boolean isNew) {
		ArrayList<CycleRecord> records = load(context, key);
		boolean replaced = false;
		if (!isNew) {
			for (int i = 0; i < records.size(); i++) {
				if (records.get(i) != null && records.get(i).id == record.id) {
					records.set(i, record);
					replaced = true;
					break;
				}
			}
		}
		if (!replaced) {
			records.add(record);
		}
		store(context, key, records);
	}

	/**
	 * One more than the largest id in the list under key (1 for the first one).
	 */
	static int nextId(Context context, String key) {
		int max = 0;
		for (CycleRecord record : load(context, key)) {
			if (record != null && record.id > max) {
				max = record.id;
			}
		}
		return max + 1;
	}

	static ArrayList<CycleRecord> load(Context context, String key) {
		String json = AppUtils.getStringPref(context, key, "");
		if (AppUtils.isEmpty(json)) {
			return new ArrayList<CycleRecord>();
		}
		CycleList list = new Gson().fromJson(json, CycleList.class);
		if (list == null || list.cycles == null) {
			return new ArrayList<CycleRecord>();
		}
		return list.cycles;
	}

	static void store(Context context, String key, ArrayList<CycleRecord> records) {
		CycleList list = new CycleList();
		list.cycles = records;
		AppUtils.setStringPref(context, key, new Gson().toJson(list));
	}
}
