package t3.utils;

/**
 * Turns names into parts of file paths.
 */
public class ArgumentFormatter {

	/**
	 * The segment with each character that a file name may not hold (path separators, {@code <>:"|?*} and control
	 * characters) replaced.
	 */
	public static String sanitize(String segment, String replacer) {
		return segment.replaceAll("[\\\\/<>:\"|?*\\x00-\\x1F]", java.util.regex.Matcher.quoteReplacement(replacer));
	}
}
