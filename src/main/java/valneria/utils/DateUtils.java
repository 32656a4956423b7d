package valneria.utils;

import android.content.Context;

import com.lib.valneria.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as "yyyy/MM/dd" text, the form rec_table stores and compares as text.
 *
 * Period helpers take a mode and an offset: mode 2 gives the period's first day, 3 its last day,
 * 1 a label for the period, and any other mode today's date (shifted for days); offset shifts
 * the period by that many days, weeks, months or years. Months follow AppConfig.startDay and
 * AppConfig.endDay, weeks AppConfig.weekStartDay.
 */
public class DateUtils {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static String format(String pattern, Calendar calendar) {
		return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
	}

	private static String date(Calendar calendar) {
		return format("yyyy/MM/dd", calendar);
	}

	/** Now by mode: 0 the date, 1 the record time stamp, 2 a stamp for file names. */
	public static String getDateString(int mode) {
		Calendar now = Calendar.getInstance();
		switch (mode) {
			case 1:
				return format("yyyy/MM/dd HH:mm:ss", now);
			case 2:
				return format("yyyyMMddHHmmss", now);
			default:
				return date(now);
		}
	}

	public static String getDayDate(int mode) {
		return getDayDate(mode, 0);
	}

	/** A one-day period: every mode gives the day offset days from today. */
	public static String getDayDate(int mode, int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, offset);
		return date(day);
	}

	public static String getWeekDate(int mode) {
		return getWeekDate(mode, 0);
	}

	/** The week holding today shifted by offset weeks; label "MM/dd~MM/dd". */
	public static String getWeekDate(int mode, int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.WEEK_OF_YEAR, offset);
		int firstDay = AppConfig.weekStartDay;
		if (firstDay < Calendar.SUNDAY || firstDay > Calendar.SATURDAY) {
			firstDay = day.getFirstDayOfWeek();
		}
		Calendar start = (Calendar) day.clone();
		start.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7));
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DATE, 6);
		switch (mode) {
			case 1:
				return format("MM/dd", start) + "~" + format("MM/dd", end);
			case 2:
				return date(start);
			case 3:
				return date(end);
			default:
				return date(Calendar.getInstance());
		}
	}

	public static String getMonthDate(Context context, int mode) {
		return getMonthDate(context, mode, 0);
	}

	/**
	 * The month period of this month shifted by offset months. It starts on AppConfig.startDay
	 * (0 = the 1st) and ends on AppConfig.endDay of the following month (0 = the last day of the
	 * same month), as the search dialogs compute it. Label "yyyy/MM", or "MM/dd~MM/dd" when the
	 * period has custom days.
	 */
	public static String getMonthDate(Context context, int mode, int offset) {
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DATE, 1);
		month.add(Calendar.MONTH, offset);
		Calendar start = (Calendar) month.clone();
		if (AppConfig.startDay != 0) {
			start.set(Calendar.DATE, AppConfig.startDay);
		}
		Calendar end = (Calendar) start.clone();
		if (AppConfig.endDay == 0) {
			end.set(Calendar.DATE, end.getActualMaximum(Calendar.DATE));
		} else {
			end.add(Calendar.MONTH, 1);
			end.set(Calendar.DATE, Math.min(AppConfig.endDay, end.getActualMaximum(Calendar.DATE)));
		}
		switch (mode) {
			case 1:
				if (AppConfig.startDay == 0 && AppConfig.endDay == 0) {
					return format("yyyy/MM", month);
				}
				return format("MM/dd", start) + "~" + format("MM/dd", end);
			case 2:
				return date(start);
			case 3:
				return date(end);
			default:
				return date(Calendar.getInstance());
		}
	}

	/** The month period of month (0 = January) in this year shifted by yearOffset years. */
	public static String formatDate(Context context, int month, int mode, int yearOffset) {
		Calendar now = Calendar.getInstance();
		int monthOffset = yearOffset * 12 + month - now.get(Calendar.MONTH);
		return getMonthDate(context, mode, monthOffset);
	}

	public static String getYearDate(int mode) {
		return getYearDate(mode, 0);
	}

	/** The calendar year shifted by offset years; label "yyyy". */
	public static String getYearDate(int mode, int offset) {
		int year = Calendar.getInstance().get(Calendar.YEAR) + offset;
		switch (mode) {
			case 1:
				return String.valueOf(year);
			case 2:
				return year + "/01/01";
			case 3:
				return year + "/12/31";
			default:
				return date(Calendar.getInstance());
		}
	}

	/** Year and month of the day offset days from today, "yyyy/MM". */
	public static String getDayTopText(int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, offset);
		return format("yyyy/MM", day);
	}

	/** Name of the month offset months from now, in the device's language. */
	public static String getMonthText(int offset) {
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DATE, 1);
		month.add(Calendar.MONTH, offset);
		return new SimpleDateFormat("MMM", Locale.getDefault()).format(month.getTime());
	}

	/** Weekday name of the day offset days from today, in the device's language. */
	public static String getWeekdayText(int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, offset);
		return new SimpleDateFormat("EEE", Locale.getDefault()).format(day.getTime());
	}

	/** Whole days from time2 to time1 (negative when time1 is earlier). */
	public static long daysBetween(long time1, long time2) {
		return (time1 - time2) / DAY_MILLIS;
	}

	/** Last day of a month; month is 0-based (0 = January). */
	public static int getLastDayOfMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
