package cn.com.pc.cmc.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 常用的类型转换和日期工具
 */
public class T {

	public static long longValue(Object v, long def) {
		Number n = number(v);
		return n == null ? def : n.longValue();
	}

	public static int intValue(Object v, int def) {
		Number n = number(v);
		// BigDecimal.intValue drops the fraction, so "3.9" gives 3.
		return n == null ? def : n.intValue();
	}

	public static float floatValue(Object v, float def) {
		Number n = number(v);
		return n == null ? def : n.floatValue();
	}

	public static double doubleValue(Object v, double def) {
		Number n = number(v);
		return n == null ? def : n.doubleValue();
	}

	/** 数字原样返回，字符串按十进制解析，不能解析时返回null */
	private static Number number(Object v) {
		if (v instanceof Number) return (Number) v;
		try {
			// Anything that is not a Number is parsed from its string form. Blank or non-numeric
			// text, and null (which becomes "null"), fail here and give the default. "1e3" parses
			// to 1000.
			return new BigDecimal(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 为null或空白时返回默认值 */
	public static String stringValue(Object v, String def) {
		if (v == null || isBlank(v.toString())) return def;
		// Returns the original text, untrimmed.
		return v.toString();
	}

	/** pattern为null时按长度取yyyy-MM-dd HH:mm:ss或yyyy-MM-dd */
	public static Date dateValue(String v, String pattern, Date def) {
		if (isBlank(v)) return def;
		// A bare yyyy-MM-dd value is exactly 10 characters, so any longer trimmed value is read as
		// date and time.
		if (pattern == null) pattern = v.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		try {
			// A new SimpleDateFormat is made per call because instances are not thread-safe. It is
			// lenient, so out-of-range fields roll over instead of failing.
			return new SimpleDateFormat(pattern).parse(v.trim());
		} catch (ParseException e) {
			return def;
		}
	}

	/** 解析失败时，nullIfInvalid为true返回null，否则返回当前时间 */
	public static Date dateValue(String v, String pattern, boolean nullIfInvalid) {
		// Blank input also takes this default, so passing false gives the current time there too.
		return dateValue(v, pattern, nullIfInvalid ? null : getNow());
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String format(Date date) {
		return format(date, "yyyy-MM-dd");
	}

	public static String format(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	public static Date getNow() {
		return new Date();
	}

	/** 今天的00:00:00 */
	public static Date getToday() {
		return dayStart(getNow());
	}

	public static Date addDay(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addMonth(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	/** 所在周的周一 */
	public static Date getWeekStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(dayStart(date));
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. (d+5)%7 gives Monday 0, Saturday 5 and
		// Sunday 6, so a Sunday belongs to the week that began six days earlier.
		int offset = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_MONTH, -offset);
		return c.getTime();
	}

	/** 所在周的周日 */
	public static Date getWeekEnd(Date date) {
		// The result is Sunday at 00:00:00, not the end of that day.
		return addDay(getWeekStart(date), 6);
	}

	public static Date getMonthStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(dayStart(date));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	public static Date getMonthEnd(Date date) {
		// The first of the next month minus one day, e.g. February start gives March 1 and then
		// the last day of February. The result is at midnight.
		return addDay(addMonth(getMonthStart(date), 1), -1);
	}

	private static Date dayStart(Date date) {
		// Uses the default time zone, as Calendar.getInstance does.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static Date add(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}
}
