package t3.utils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Text formatting of sizes and values for display.
 */
public class BinarySubtypes {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/**
	 * A byte count in the largest unit that keeps it at 1 or more, for example "1.5 KB".
	 */
	public static String formatSize(Number bytes) {
		double value = bytes.doubleValue();
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat(unit == 0 ? "#,##0" : "#,##0.##").format(value) + " " + UNITS[unit];
	}

	/**
	 * A byte count in few characters, for example "1.5K", as on a chart's axis.
	 */
	public static String formatSizeShort(Number bytes) {
		double value = bytes.doubleValue();
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#").format(value) + (unit == 0 ? "" : UNITS[unit].substring(0, 1));
	}

	public static String toDisplayString(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * A binary subtype as a Java hexadecimal literal, for example "0x04"; user subtypes run up to "0xff".
	 */
	public static String nameOf(byte subtype) {
		return String.format("0x%02x", subtype & 0xff);
	}

	/**
	 * Breaks the text into lines of at most the given number of characters, at spaces where it can.
	 */
	public static String wrapText(String text, int maxCharsPerLine) {
		int width = Math.max(1, maxCharsPerLine);
		StringBuilder out = new StringBuilder();
		int lineStart = 0;
		while (text.length() - lineStart > width) {
			int end = text.lastIndexOf(' ', lineStart + width);
			int next = end + 1;
			if (end <= lineStart) {
				end = lineStart + width;
				next = end;
			}
			out.append(text, lineStart, end).append('\n');
			lineStart = next;
		}
		return out.append(text.substring(lineStart)).toString();
	}

	/** The text cut to at most maxLength characters, ending in "..." when cut. */
	public static String abbreviate(String text, int maxLength) {
		return org.apache.commons.lang3.StringUtils.abbreviate(text, maxLength);
	}

	/**
	 * The count with the noun, plural unless it is one, for example "3 units".
	 */
	public static String countOf(int count, String noun) {
		return count + " " + pluralOf(noun, count);
	}

	public static String pluralOf(String noun, int count) {
		return count == 1 ? noun : noun + "s";
	}

	/**
	 * The text with each of the given characters at its end replaced, for example ("name. ", "_", ['.', ' '])
	 * gives "name__".
	 */
	public static String replaceTrailingChars(String text, String replacer, List<Character> chars) {
		int end = text.length();
		while (end > 0 && chars.contains(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(0, end) + replacer.repeat(text.length() - end);
	}
}
