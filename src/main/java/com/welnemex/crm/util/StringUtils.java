/*
 * Static helpers, built on the inherited commons-lang string methods, that turn loosely typed
 * values into numbers and booleans, split, cut and compare strings, and pull pieces out of URLs.
 * The as* converters return a default for null or empty input and otherwise parse, so malformed
 * text raises NumberFormatException. as(String, Type) picks one of them by target type, and
 * compareByStringAndNumbers orders names with embedded numbers using getStringsByPattern.
 */
package com.welnemex.crm.util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extending the commons-lang class lets the code below call isEmpty, equals and equalsIgnoreCase
 * without a class prefix.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
	private static final Logger log = LoggerFactory.getLogger(StringUtils.class);
	public static final String[] MOBILE_SEPERATORS = new String[] { ",", ";", ".", " ", "，", "。", "；", "　", "﹑", "、", "\\", "/", "\r", "\n", };

	/**
	 * Returns false for a null or empty array; a null string matches a null element, since the
	 * inherited equals methods treat two nulls as equal.
	 */
	public static boolean contains(String[] strings, String string, boolean caseSensitive) {
		if (strings == null || strings.length == 0) {
			return false;
		}
		for (String s : strings) {
			if (caseSensitive) {
				if (equals(s, string)) {
					return true;
				}
			} else {
				if (equalsIgnoreCase(s, string)) {
					return true;
				}
			}
		}
		return false;
	}

	public static int asInt(Object objValue) {
		return asInt(objValue, 0);
	}

	/**
	 * Numbers are truncated by intValue, so 3.9 gives 3; strings go to Integer.valueOf, so "3.9"
	 * or "abc" throw NumberFormatException while "" returns def. Other types are parsed from their
	 * toString.
	 */
	public static int asInt(Object objValue, int def) {
		if (objValue == null) {
			return def;
		}
		if (objValue instanceof Number) {
			return ((Number) objValue).intValue();
		}
		if (objValue instanceof String) {
			String strValue = (String) objValue;
			if (isEmpty(strValue)) {
				return def;
			}
			return Integer.valueOf(strValue);
		}
		return Integer.valueOf(objValue.toString());
	}

	public static long asLong(Object objValue) {
		return asLong(objValue, 0);
	}

	public static long asLong(Object objValue, long def) {
		if (objValue == null) {
			return def;
		}
		if (objValue instanceof Number) {
			return ((Number) objValue).longValue();
		}
		if (objValue instanceof String) {
			String strValue = (String) objValue;
			if (isEmpty(strValue)) {
				return def;
			}
			return Long.valueOf(strValue);
		}
		return Long.valueOf(objValue.toString());
	}

	public static double asDouble(Object objValue, double def) {
		if (objValue == null) {
			return def;
		}
		if (objValue instanceof Number) {
			return ((Number) objValue).doubleValue();
		}
		if (objValue instanceof String) {
			String strValue = (String) objValue;
			if (isEmpty(strValue)) {
				return def;
			}
			// A trailing percent sign scales the number: "12.5%" gives 0.125.
			if (strValue.endsWith("%")) {
				return Double.valueOf(strValue.substring(0, strValue.length() - 1)) / 100;
			}
			return Double.valueOf(strValue);
		}
		return Double.valueOf(objValue.toString());
	}

	public static double asDouble(Object objValue) {
		// Unboxes a Double directly; any other value goes through the two-argument form with
		// default 0.
		if (objValue instanceof Double) {
			return (Double) objValue;
		}
		return asDouble(objValue, 0);
	}

	/**
	 * Null or empty text becomes 0 or false for the matching primitive or wrapper type. Any other
	 * type returns the string unchanged through an unchecked cast to T, so a wrong T fails only
	 * where the caller uses the result.
	 */
	public static <T> T as(String value, Type type) {
		if (int.class.equals(type) || Integer.class.equals(type)) {
			return (T) Integer.valueOf(asInt(value, 0));
		} else if (long.class.equals(type) || Long.class.equals(type)) {
			return (T) Long.valueOf(asLong(value, 0));
		} else if (double.class.equals(type) || Double.class.equals(type)) {
			return (T) Double.valueOf(asDouble(value, 0));
		} else if (boolean.class.equals(type) || Boolean.class.equals(type)) {
			return (T) Boolean.valueOf(asBoolean(value));
		} else {
			return (T) value;
		}
	}

	public static String asString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static boolean asBoolean(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		// Non-Boolean values are compared by their toString, ignoring case, against a fixed set of
		// true words; anything else, including "false", "0" and "", is false.
		String strValue = asString(obj);
		if ("true".equalsIgnoreCase(strValue)) {
			return true;
		}
		if ("1".equalsIgnoreCase(strValue)) {
			return true;
		}
		if ("on".equalsIgnoreCase(strValue)) {
			return true;
		}

		if ("t".equalsIgnoreCase(strValue)) {
			return true;
		}
		if ("Yes".equalsIgnoreCase(strValue)) {
			return true;
		}
		if ("Y".equalsIgnoreCase(strValue)) {
			return true;
		}
		if ("是".equalsIgnoreCase(strValue)) {
			return true;
		}
		return false;
	}

	/**
	 * 高亮给定字段<font color=red>内容</font>
	 * 
	 * @param text
	 * @param search
	 * @return
	 */
	public static String highlight(String text, String... search) {
		if (isEmpty(text)) {
			return text;
		}
		if (search == null || search.length == 0) {
			return text;
		}
		for (String s : search) {
			if (!isEmpty(s)) {
				// Each word separated by one or more spaces is wrapped at every case-sensitive
				// occurrence, one word after another.
				for (String ss : s.trim().split(" +")) {
					text = text.replace(ss, "<font color=red>" + ss + "</font>");
				}
			}
		}
		return text;
	}

	/**
	 * 将String[] 全部转为int类型
	 * 
	 * @param ss
	 * @return
	 */
	public static int[] asInts(String[] ss) {
		if (ss == null) {
			return new int[0];
		}
		int[] result = new int[ss.length];
		for (int i = 0; i < ss.length; i++) {
			// Null or empty elements become 0, and non-numeric ones throw NumberFormatException.
			result[i] = asInt(ss[i]);
		}
		return result;
	}

	public static String getRequestURI(String location) {
		location = location.substring(location.indexOf("://") + 3);
		location = location.contains("/") ? location.substring(location.indexOf("/")) : "/";
		return location;
	}

	/**
	 * String转小写 处理空指针问题
	 * 
	 * @param key
	 * @return
	 */
	public static String toLowerCase(String key) {
		if (key == null) {
			return null;
		}
		return key.toLowerCase();
	}

	/**
	 * 安全的将一个对象转为string,如果对象为null,返回""
	 * 
	 * @param recordValue
	 * @return
	 */
	public static String toString(Object recordValue) {
		return recordValue == null ? "" : recordValue.toString();
	}

	/**
	 * 判断str是否包含seperator,如果包含,则在seperator处截断,返回截断之前的字符串,<br>
	 * 如果不包含,返回str本身.<br>
	 * 如果str为null,会抛空指针异常
	 * 
	 * @param str
	 * @param seperator
	 * @return
	 */
	public static String substring(String str, String seperator) {
		// Cuts at the first occurrence: ("a.b.c", ".") gives "a".
		return str.contains(seperator) ? str.substring(0, str.indexOf(seperator)) : str;
	}

	/**
	 * 获取两个字符串之间的所有字符串
	 * 
	 * @param source
	 * @param start
	 * @param end
	 * @param isContainsEnds
	 *            是否包含start,end
	 * @return
	 */
	public static List<String> getBetweens(String source, final String start, final String end, boolean isContainsEnds) {
		return getBetweens(source, start, end, Integer.MAX_VALUE, isContainsEnds);
	}

	/**
	 * 获取两个字符之间的count个字符串
	 * 
	 * @param source
	 * @param start
	 * @param end
	 * @param count
	 * @param isContainsEnds
	 * @return
	 */
	public static List<String> getBetweens(String source, final String start, final String end, int count, boolean isContainsEnds) {
		List<String> betweens = new ArrayList<String>();
		if (isEmpty(source)) {
			return betweens;
		}
		// count caps how many pieces are collected; the four-argument overload passes
		// Integer.MAX_VALUE to collect all of them.
		while (betweens.size() < count && source.contains(start)) {
			// Moves past the start marker; if no end marker follows, the remaining text is dropped
			// and the loop ends.
			source = source.substring(source.indexOf(start) + start.length());
			if (!source.contains(end)) {
				break;
			}
			String between = source.substring(0, source.indexOf(end));
			if (isContainsEnds) {
				betweens.add(start + between + end);
			} else {
				betweens.add(between);
			}
			// Keeps the end marker at the head of the remaining text so it can also serve as the
			// next start: with start and end both "|", "|a|b|" yields "a" and then "b". For an
			// empty match the cut is at least one character, so the text shrinks on every pass.
			source = source.substring(Math.max(1, source.indexOf(end)));
		}
		return betweens;
	}

	public static int getNumericValue(char c) {
		return Character.getNumericValue(c);
	}

	public static String substringByMaxLength(String result, int maxLength) {
		return substringByMaxLength(result, maxLength, false);
	}

	/**
	 * 如果字符串长度大于maxLength截取maxLength,否则,返回本身
	 * 
	 * @param result
	 * @param maxLength
	 * @param ellipsis
	 *            是否添加...
	 * @return
	 */
	public static String substringByMaxLength(String result, int maxLength, boolean ellipsis) {
		if (isEmpty(result)) {
			return result;
		}
		// A non-positive maxLength means no limit. With ellipsis the result is maxLength plus
		// three characters: ("abcdef", 4, true) gives "abcd...".
		if (maxLength <= 0) {
			return result;
		}
		if (result.length() <= maxLength) {
			return result;
		}
		if (!ellipsis) {
			return result.substring(0, maxLength);
		}
		return result.substring(0, maxLength) + "...";
	}

	/**
	 * <pre>
	 * 用 seperators 拆分 ss
	 * 比如:
	 * splitByString("abc, , d/e", ",", ".", " ", "/");
	 * 返回
	 * ["abc", "d", "e"]
	 * </pre>
	 * 
	 * @param ss
	 * @param seperators
	 * @return
	 */
	public static String[] splitByString(String ss, String... seperators) {
		if (ss == null || ss.length() == 0) {
			return new String[0];
		}
		// The first separator is the common target, so seperators must hold at least one element
		// or this throws ArrayIndexOutOfBoundsException.
		String seperator = seperators[0];
		for (String seperatorTem : seperators) {
			if (ss.contains(seperatorTem)) {
				ss = ss.replace(seperatorTem, seperator);
			}
		}
		// Quoting makes separators such as "." or "\\" split literally rather than as regex; empty
		// pieces from adjacent separators are dropped next.
		String[] numbers = ss.split(Pattern.quote(seperator));
		List<String> nums = new ArrayList<String>();
		for (String s : numbers) {
			if (!isEmpty(s)) {
				nums.add(s);
			}
		}
		return nums.toArray(new String[0]);
	}

	/**
	 * 重复字符串
	 * 
	 * @param s
	 * @param times
	 * @return
	 */
	public static String times(String s, int times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 按 字符/数字 的规则比较两个字符串<br>
	 * 比如 a1b2c11 和 a1b2c3 比较,如果去掉数字后的字符一样,按数字在对应位置的大小值比较,否则按字符串本身比较
	 * 
	 * @param name1
	 * @param name2
	 * @return
	 */
	public static int compareByStringAndNumbers(String name1, String name2) {
		// Order: null sorts first, then empty, then the cases below.
		if (name1 == null && name2 == null) {
			return 0;
		}
		if (name1 == null) {
			return -1;
		}
		if (name2 == null) {
			return 1;
		}

		if (name1.equals(name2)) {
			return 0;
		}

		if (isEmpty(name1)) {
			return -1;
		}
		if (isEmpty(name2)) {
			return 1;
		}

		// 数值
		if (name1.matches("^[\\d]+$") && name2.matches("^[\\d]+$")) {
			// Strings made only of digits compare by numeric value, so "9" sorts before "10" and
			// "007" equals "7".
			return Double.valueOf(name1).compareTo(Double.valueOf(name2));
		}

		// Trace for "a1b2c11" against "a1b2c3": both strip to "abc", the digit runs are [1,2,11]
		// and [1,2,3], and the first difference, 11 against 3, gives a positive result.
		if (name1.replaceAll("[\\d]+", "").equals(name2.replaceAll("[\\d]+", ""))) {
			// 字符串和正整数,按照正整数从左到右的规则比较
			List<String> nums1 = getStringsByPattern(name1, "[\\d]+");
			List<String> nums2 = getStringsByPattern(name2, "[\\d]+");
			// If the counts of digit runs differ, as for "1a2" and "a12", the numeric comparison
			// is skipped and the plain lexicographic order below applies.
			if (nums1.size() == nums2.size()) {
				if (nums1.size() == 0) {// 没有数字
					return 0;
				} else {// 有数字
					for (int i = 0; i < nums1.size(); i++) {
						String num1 = nums1.get(i);
						String num2 = nums2.get(i);
						int nc = Double.valueOf(num1).compareTo(Double.valueOf(num2));
						if (nc != 0) {
							return nc;
						}
					}
					return 0;
				}
			}
		}
		return name1.compareTo(name2);
	}

	public static List<String> getStringsByPattern(String str, String pattern) {
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(str);
		while (m.find()) {
			list.add(m.group());
		}
		return list;
	}

	/**
	 * 判断 number 是否整数
	 * 
	 * @param number
	 * @return
	 */
	public static boolean isInt(String number) {
		if (isEmpty(number)) {
			return false;
		}
		// Only sign characters followed by digits pass, so "3.0" and " 3" are false. Magnitude is
		// not checked, so the text may not fit in an int.
		if (number.matches("[+-]*\\d+")) {
			return true;
		}
		return false;
	}

	public static boolean isChineseCharsOnly(String str) {
		if (isEmpty(str)) {
			return false;
		}
		return str.matches("^[\\u4E00-\\u9FA5]+$");
	}

	/**
	 * 判断 str 是否是拼音(a-zA-Z)
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isPinyinOnly(String str) {
		if (isEmpty(str)) {
			return false;
		}
		return str.matches("^[a-zA-Z]+$");
	}

	public static boolean containsChineseChars(String str) {
		if (isEmpty(str)) {
			return false;
		}
		return str.matches(".*[\\u4E00-\\u9FA5]+.*");
	}

	/**
	 * 根据 location 取得 scheme、主机和端口部分(不含路径)
	 * 
	 * @param location
	 * @return
	 */
	public static String getHostPortWithScheme(String location) {
		if (isEmpty(location)) {
			return null;
		}
		if (!location.contains("://")) {
			return null;
		}
		String scheme = location.substring(0, location.indexOf("://") + 3);
		location = location.substring(location.indexOf("://") + 3);
		if (location.contains("/")) {
			return scheme + location.substring(0, location.indexOf("/"));
		}
		return scheme + location;
	}
}
