/*
 * Static helpers for Date and Calendar. They compare days and months, shift and set fields, count
 * the days in a month and list the dates of a week or month. They also find the nth matching
 * weekday of a month, parse and format fixed patterns, and turn second counts into Chinese
 * duration text. Each call builds its own Calendar from Calendar.getInstance() and its own
 * SimpleDateFormat, so results follow the default time zone and locale. The Date-taking setTime
 * and setDate variants overwrite the given Date in place, while setByField, getDateByOffset and a
 * non-zero add return a new Date.
 */
package com.welnemex.crm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.DateUtils;

public class DateUtil {

	public static final String yyyymmdd_hhmmss = "yyyy-MM-dd HH:mm:ss";
	public static final String yyyymmdd_hhmm = "yyyy-MM-dd HH:mm";
	public static final String yyyymmdd = "yyyy-MM-dd";
	public static final String patternFileNames = "yyyyMMdd-HHmmss";
	public static final String mmdd = "MM-dd";
	public static final String hhmm = "HH:mm";
	public static final String hhmmss = "HH:mm:ss";
	/**
	 * Keywords that getOrderOf compares with equals, so case must match exactly.
	 */
	public static final String BY_MONTH_REGREX_FIRST = "first";
	public static final String BY_MONTH_REGREX_SECOND = "second";
	public static final String BY_MONTH_REGREX_THIRD = "third";
	public static final String BY_MONTH_REGREX_LAST = "last";
	public static final String BY_MONTH_REGREX_MONDAY = "Monday";
	public static final String BY_MONTH_REGREX_TUESDAY = "Tuesday";
	public static final String BY_MONTH_REGREX_WEDNESDAY = "Wednesday";
	public static final String BY_MONTH_REGREX_THURSDAY = "Thursday";
	public static final String BY_MONTH_REGREX_FRIDAY = "Friday";
	public static final String BY_MONTH_REGREX_SATURDAY = "Saturday";
	public static final String BY_MONTH_REGREX_SUNDAY = "Sunday";
	public static final String BY_MONTH_REGREX_DAY = "day";
	public static final String BY_MONTH_REGREX_WORKING_DAY = "workingDay";
	public static final String BY_MONTH_REGREX_WEEKEND_DAY = "weekendDay";

	public static final Date clone(Date date) {
		return new Date(date.getTime());
	}

	public static boolean isSameDay(Date date1, Date date2) {
		return DateUtils.isSameDay(date1, date2);
	}

	public static boolean isToday(Date day) {
		return isSameDay(new Date(), day);
	}

	/**
	 * Compares against now minus one calendar day, so any time on the previous date counts.
	 */
	public static boolean isYesterday(Date day) {
		Date curr = new Date();
		return isSameDay(day, add(curr, Calendar.DAY_OF_MONTH, -1));
	}

	/**
	 * Year is compared first because equal MONTH values alone would match March 2011 with March
	 * 2012.
	 */
	public static boolean isSameMonth(Date date1, Date date2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
			return false;
		}

		return c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}

	/**
	 * Two instants on the same day give false even if day1 is earlier, so only a strictly earlier
	 * date counts; isDayAfter mirrors this.
	 */
	public static boolean isDayBefore(Date day1, Date day2) {
		if (isSameDay(day1, day2)) {
			return false;
		}
		return day1.before(day2);
	}

	public static Date parseYyyyMmDd(String text) {
		try {
			// DateFormat.parse(String) accepts a leading match, so text after the date is ignored;
			// a ParseException becomes an unchecked IllegalArgumentException.
			return new SimpleDateFormat(yyyymmdd).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Failed to parse date " + text,
					e);
		}
	}

	public static Date getDateByOffset(Date date, int type, int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(type, offset);
		return calendar.getTime();
	}

	public static boolean isDayAfter(Date day1, Date day2) {
		if (isSameDay(day1, day2)) {
			return false;
		}
		return day1.after(day2);
	}

	public static boolean isWorkingDay(Date date) {
		Calendar cc = Calendar.getInstance();
		cc.setTime(date);
		return isWorkingDay(cc);
	}

	public static boolean isWeekendDay(Date value) {
		Calendar cc = Calendar.getInstance();
		cc.setTime(value);
		return isWeekendDay(cc);
	}

	public static boolean isWorkingDay(Calendar cc) {
		return !isWeekendDay(cc);
	}

	public static boolean isWeekendDay(Calendar cc) {
		int day_of_week = cc.get(Calendar.DAY_OF_WEEK);
		// Only Saturday and Sunday are weekend days; isWorkingDay is the negation of this test.
		if (day_of_week == Calendar.SUNDAY
				|| day_of_week == Calendar.SATURDAY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Expects H:m or H:m:s, with seconds defaulting to 0, so "9:30" yields 09:30:00.000 on the
	 * same date, written into the given Date. Fewer than two parts throws
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	public static Date setTime(Date date, String time) {
		String[] ss = time.split(":");
		return setTime(date, Integer.parseInt(ss[0]), Integer.parseInt(ss[1]),
				ss.length == 3 ? Integer.parseInt(ss[2]) : 0);
	}

	public static void setTime(Calendar cc, int hour, int minute, int second) {
		cc.set(Calendar.HOUR_OF_DAY, hour);
		cc.set(Calendar.MINUTE, minute);
		cc.set(Calendar.SECOND, second);
		// Milliseconds are zeroed too, so two dates set to the same time compare equal.
		cc.set(Calendar.MILLISECOND, 0);
	}

	// modifies the given date in place and returns it
	public static Date setDate(Date date, int year, int month, int day2) {
		Calendar cc = Calendar.getInstance();
		cc.setTime(date);
		cc.set(Calendar.YEAR, year);
		// month is Calendar's 0-based value here, unlike getDate, which takes 1-based months.
		cc.set(Calendar.MONTH, month);
		cc.set(Calendar.DAY_OF_MONTH, day2);

		date.setTime(cc.getTimeInMillis());
		return date;
	}

	public static Date add(Date date, int field, int add) {
		// A zero amount returns the same instance rather than a copy, so mutating the result then
		// also mutates the input.
		if (add == 0) {
			return date;
		}

		Calendar cc = Calendar.getInstance();
		cc.setTime(date);
		cc.add(field, add);
		return cc.getTime();
	}

	// 1 p.m. of 2012-11-20
	// return 13:00 of 2012-11-20
	public static Date setTime(Date date, int hour, int minute, int second) {
		Calendar cc = Calendar.getInstance();
		cc.setTime(date);
		setTime(cc, hour, minute, second);

		date.setTime(cc.getTimeInMillis());
		return date;
	}

	public static boolean isLastDay(Date date) {
		// Adding one day leaves the month only on its last day, e.g. 2012-02-29 plus one is
		// 2012-03-01.
		return !isSameMonth(date, DateUtils.addDays(date, 1));
	}

	public static int getDaysOfMonth(Date date) {
		Calendar cc = Calendar.getInstance();
		cc.setTime(date);

		// Going to day 1 first matters: from 2012-01-31, adding a month would clamp to 02-29 and
		// stepping back would give 28. Traced for 2012-02-15: 02-01, then 03-01, then 02-29,
		// returning 29.
		cc.set(Calendar.DAY_OF_MONTH, 1);
		cc.add(Calendar.MONTH, 1);
		cc.add(Calendar.DAY_OF_MONTH, -1);

		return cc.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Sums the lengths of the nextMonths months after the given one, excluding it; from any
	 * January 2012 date with 2 this gives 29 + 31 = 60, and zero or a negative count gives 0.
	 */
	public static int getDaysOfNextMonths(Date date, int nextMonths) {
		Calendar cc = Calendar.getInstance();
		cc.setTime(date);

		cc.set(Calendar.DAY_OF_MONTH, 1);
		int total = 0;
		for (int i = 0; i < nextMonths; ++i) {
			cc.add(Calendar.MONTH, 1);
			total += getDaysOfMonth(cc.getTime());
		}

		return total;
	}

	// order: first, second, third, last
	// day: day, Monday(Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday),
	// weekendDay, workingDay
	public static int getOrderOf(Date date, String order, String day) {

		// Returns the day of month of the order-th day matching the keyword. For November 2012
		// with second and Monday, the 5th and then the 12th match, so 12 is returned.
		Validate.notEmpty(order);
		Validate.notEmpty(day);

		Calendar cc = Calendar.getInstance();
		cc.setTime(date);

		// set date to 1 of month
		cc.set(Calendar.DAY_OF_MONTH, 1);

		int total = getDaysOfMonth(date);
		int result = 0;
		int matchSize = 0;

		// An unknown day keyword throws on the first pass, but an unknown order keyword is
		// rejected only after the first match.
		for (int i = 0; i < total; ++i) {

			cc.set(Calendar.DAY_OF_MONTH, i + 1);

			boolean match = false;
			if (BY_MONTH_REGREX_DAY.equals(day)) {
				match = true;
			} else if (BY_MONTH_REGREX_WEEKEND_DAY.equals(day)) {
				match = isWeekendDay(cc);
			} else if (BY_MONTH_REGREX_WORKING_DAY.equals(day)) {
				match = isWorkingDay(cc);
			} else if(BY_MONTH_REGREX_SUNDAY.equals(day)) {
				match = Calendar.SUNDAY == cc.get(Calendar.DAY_OF_WEEK);
			} else if(BY_MONTH_REGREX_MONDAY.equals(day)) {
				match = Calendar.MONDAY == cc.get(Calendar.DAY_OF_WEEK);
			} else if(BY_MONTH_REGREX_TUESDAY.equals(day)) {
				match = Calendar.TUESDAY == cc.get(Calendar.DAY_OF_WEEK);
			} else if(BY_MONTH_REGREX_WEDNESDAY.equals(day)) {
				match = Calendar.WEDNESDAY == cc.get(Calendar.DAY_OF_WEEK);
			} else if(BY_MONTH_REGREX_THURSDAY.equals(day)) {
				match = Calendar.THURSDAY == cc.get(Calendar.DAY_OF_WEEK);
			} else if(BY_MONTH_REGREX_FRIDAY.equals(day)) {
				match = Calendar.FRIDAY == cc.get(Calendar.DAY_OF_WEEK);
			} else if(BY_MONTH_REGREX_SATURDAY.equals(day)) {
				match = Calendar.SATURDAY == cc.get(Calendar.DAY_OF_WEEK);
			} else {
				throw new IllegalStateException("Not implemented: " + day);
			}

			if (match == false) {
				continue;
			}
			matchSize += 1;
			result = cc.get(Calendar.DAY_OF_MONTH);

			// first, second and third return once the count is reached; last keeps scanning so
			// result ends as the final match.
			if (BY_MONTH_REGREX_FIRST.equals(order)) {
				if (matchSize == 1) {
					return result;
				}
			} else if (BY_MONTH_REGREX_SECOND.equals(order)) {
				if (matchSize == 2) {
					return result;
				}
			} else if(BY_MONTH_REGREX_THIRD.equals(order)) {
				if(matchSize == 3) {
					return result;
				}
			} else if(BY_MONTH_REGREX_LAST.equals(order)) { // do nothing
			} else {
				throw new IllegalStateException("Not implemented: " + order);
			}
		}

		// Reached for last, or with 0 when no day matched.
		return result;
	}
	
	/**
	 * Relies on lenient Calendar rollover: setting day 31 in a 30-day month lands in the next
	 * month, so the loop stops and returns 30. Starting at 28 is sufficient because every month
	 * has at least 28 days.
	 */
	public static int getLastDateOfMonth(Date time) {
		
		Calendar cc = Calendar.getInstance();
		cc.setTime(time);
		int month = cc.get(Calendar.MONTH);
		int date = 28;
		// advance day by day until the month rolls over
		for (int i = date + 1; i <= 32; ++i) {
			cc.set(Calendar.DAY_OF_MONTH, i);
			if (month != cc.get(Calendar.MONTH)) {
				break;
			}
			date = i;
		}
		
		return date;
	}

	public static Date parseYyyyMmDdHhMmSs(String sds) {
		try {
			// Null or empty input gives null instead of throwing.
			if(StringUtils.isEmpty(sds)) {
				return null;
			}
			SimpleDateFormat sdf = new SimpleDateFormat(yyyymmdd_hhmmss);
			return sdf.parse(sds);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String formatYyyyMmDd(Date valueDate) {

		// Null gives an empty string here and in the other fixed-pattern formatters, while
		// format(pattern, date) gives null.
		if (valueDate == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(yyyymmdd);
		return sdf.format(valueDate);
	}

	public static String formatYyyyMmDdHhMm(Date valueDate) {

		if (valueDate == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(yyyymmdd_hhmm);
		return sdf.format(valueDate);
	}

	public static String formatMmDd(Date value) {
		if (value == null) {
			return "";
		}
		return new SimpleDateFormat(mmdd).format(value);
	}

	public static Date parse(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Shifts start by weekCount weeks, moves to Sunday within that week, then collects days while
	 * WEEK_OF_YEAR stays the same, at most 7. Week boundaries follow the default locale's first
	 * day of week: where that is Sunday the list runs Sunday to Saturday, otherwise it can be
	 * shorter. Each date keeps start's time of day.
	 */
	public static List<Date> getDatesOfWeek(Date start, int weekCount) {

		List<Date> days = new ArrayList<Date>();

		Calendar cc = Calendar.getInstance();
		cc.setTime(start);
		cc.add(Calendar.WEEK_OF_YEAR, weekCount);
		cc.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		int currWeek = cc.get(Calendar.WEEK_OF_YEAR);
		for (int i = 0; i < 7 && currWeek == cc.get(Calendar.WEEK_OF_YEAR); ++i) {
			days.add(cc.getTime());
			cc.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	public static List<Date> getDatesOfMonth(String month) {
		// Accepts a four-digit year, a hyphen and a one- or two-digit month, e.g. 2012-3; day 01
		// is appended before parsing.
		if (!month.matches("^[\\d]{4}\\-[\\d]{1,2}$")) {
			throw new IllegalStateException("Invalid month format: " + month);
		}
		return getDatesOfMonth(parseYyyyMmDd(month + "-01"));
	}

	public static List<Date> getDatesOfMonth(Date start) {
		return getDatesOfMonth(start, 0);
	}

	public static List<Date> getDatesOfMonth(Date start, int monthCount) {

		List<Date> days = new ArrayList<Date>();

		Calendar cc = Calendar.getInstance();
		cc.setTime(start);
		// Resetting to day 1 before adding months avoids clamping, so 2012-01-31 with monthCount 1
		// yields the 29 dates of February 2012. Dates keep start's time of day.
		cc.set(Calendar.DAY_OF_MONTH, 1);
		cc.add(Calendar.MONTH, monthCount);
		int currMonth = cc.get(Calendar.MONTH);
		for (int i = 0; i < 31 && currMonth == cc.get(Calendar.MONTH); ++i) {
			days.add(cc.getTime());
			cc.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	public static String formatYyyyMmDdHhMmSs(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(yyyymmdd_hhmmss);
		return sdf.format(date);
	}

	public static String formatYyyyMmDdHhMmSs(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat(yyyymmdd_hhmmss);
		return sdf.format(new Date(date));
	}

	public static String format(String pattern, Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}

	public static String getDurationByMillisecond(double d) {
		// Keeps the fractional part, e.g. 1500 ms becomes 1.5 s and then "1.5秒".
		return getDurationBySecond(d / 1000);
	}

	public static String getDurationBySecond(double dSeconds) {
		if (dSeconds >= 0) {
			return __getDurationBySecond(dSeconds);
		}

		// A negative value is formatted by its magnitude with 前 appended, e.g. -90 gives
		// "1分钟30秒前".
		return __getDurationBySecond(-dSeconds) + "前";
	}

	private static String __getDurationBySecond(double dSeconds) {

		Validate.isTrue(dSeconds >= 0);

		if (dSeconds == 0) {
			return "0秒";
		}

		// Below 10 the raw double is printed, so 5.5 gives "5.5秒"; from 10 up, fractions are
		// truncated.
		if (dSeconds < 10) {
			return dSeconds + "秒";
		}

		// Splits whole seconds into parts, e.g. 3725 becomes 1 hour, 2 minutes and 5 seconds,
		// giving "1小时2分钟5秒".
		long seconds = (long) dSeconds;
		long hour = seconds / 3600;
		long minute = seconds % 3600 / 60;
		seconds = seconds % 60;

		String result = "";
		if (hour > 0) {
			result = hour + "小时";
		}

		if (minute > 0) {
			result = result + minute + "分钟";
		}

		// A zero seconds part is dropped when hours or minutes exist, so 3600 gives "1小时" and 60
		// gives "1分钟".
		if (seconds == 0 && StringUtils.isEmpty(result) == false) {
			return result;
		}

		return result + seconds + "秒";
	}

	public static String formatHHMMSS(Date value) {
		return new SimpleDateFormat(hhmmss).format(value);
	}

	public static String formatHHMM(Date value) {
		return new SimpleDateFormat(hhmm).format(value);
	}

	public static int getByField(Date date, int field) {
		Calendar cc = Calendar.getInstance();

		cc.setTime(date);
		return cc.get(field);
	}

	/**
	 * The input is left unchanged, unlike setTime and setDate.
	 */
	public static Date setByField(Date date, int field, int value) {
		Calendar cc = Calendar.getInstance();
		cc.setTime(date);
		cc.set(field, value);
		return cc.getTime();
	}

	/**
	 * month is 1-based and converted to Calendar's 0-based MONTH. Milliseconds are not set, so
	 * they come from the current instant captured by Calendar.getInstance().
	 */
	public static Date getDate(int year, int month, int date, int hour,
			int minute, int second) {
		Calendar cc = Calendar.getInstance();
		cc.set(Calendar.YEAR, year);
		cc.set(Calendar.MONTH, month - 1);
		cc.set(Calendar.DAY_OF_MONTH, date);

		cc.set(Calendar.HOUR_OF_DAY, hour);
		cc.set(Calendar.MINUTE, minute);
		cc.set(Calendar.SECOND, second);

		return cc.getTime();
	}

	/**
	 * Tries the three dash patterns, SimpleDateFormat's locale default, the slash patterns,
	 * time-only patterns (dated 1970-01-01), and finally digits as epoch milliseconds. Order
	 * matters because a prefix parse succeeds: trying yyyy-MM-dd first would drop the time from
	 * "2012-11-20 13:00". Null or empty input gives null, and anything still unparsed throws.
	 */
	public static Date parse(String date) {

		if (StringUtils.isEmpty(date)) {
			return null;
		}

		String[] ss = new String[] { yyyymmdd_hhmmss, yyyymmdd_hhmm,
				yyyymmdd, };
		for (String p : ss) {
			try {
				return new SimpleDateFormat(p).parse(date);
			} catch (Exception e) {
				continue;
			}
		}

		try {
			return new SimpleDateFormat().parse(date);
		} catch (Exception e1) {
			// ignore it.
		}

		ss = new String[] { "yyyy/M/d HH:mm:ss", "yyyy/M/d HH:mm",
				"yyyy/M/d", "HH:mm:ss", "HH:mm", };

		for (String p : ss) {
			try {
				return DateUtil.parse(p, date);
			} catch (Exception e) {
				continue;
			}
		}

		// Digits too large for a long fail in Long.valueOf and fall through to the exception
		// below.
		if (date.matches("^\\d+$")) {
			try {
				return new Date(Long.valueOf(date));
			} catch (Exception e) {
				// ignore it.
			}
		}

		throw new IllegalArgumentException("Invalid date format: " + date);
	}

	public static boolean matchYYYYMD(String date) {
		if (date == null) {
			return false;
		}

		// Checks shape only, so 2012-13-45 passes.
		return date.matches("^[\\d]{4}-[\\d]{1,2}-[\\d]{1,2}$");
	}

	public static String getLastMonth(String month) {
		// Day 01 is appended for parsing, then the month shifts: 2012-01 gives 2011-12 here and
		// 2012-02 in getNextMonth.
		return format("yyyy-MM", add(parseYyyyMmDd(month + "-01"),
				Calendar.MONTH, -1));
	}

	public static String getNextMonth(String month) {
		return format("yyyy-MM", add(parseYyyyMmDd(month + "-01"),
				Calendar.MONTH, 1));
	}

	/**
	 * Synonym lists, in English and Chinese, for no reminder and for each reminder unit.
	 */
	public static final String[] NO_REMINDER = new String[] { "None", "不提醒" };
	public static final String[] SECONDS = new String[] { "second", "seconds", "秒", "秒钟" };
	public static final String[] MINUTES = new String[] { "minute", "minutes", "分", "分钟" };
	public static final String[] HOURS = new String[] { "hour", "hours", "小时" };
	public static final String[] DAYS = new String[] { "day", "days", "天" };
	public static final String[] WEEKS = new String[] { "week", "weeks", "星期", "周", "礼拜" };
}
