package t3.utils;

import java.util.regex.Pattern;

/**
 * Java regular expression flags as BSON regular expression options.
 */
public class RegexFlags {

	/**
	 * The option letters of the flags, in alphabetical order, for example "im"; "" for none.
	 */
	public static String toOptions(int flags) {
		StringBuilder options = new StringBuilder();
		if ((flags & Pattern.CASE_INSENSITIVE) != 0)
			options.append('i');
		if ((flags & Pattern.MULTILINE) != 0)
			options.append('m');
		if ((flags & Pattern.DOTALL) != 0)
			options.append('s');
		if ((flags & Pattern.UNICODE_CASE) != 0)
			options.append('u');
		if ((flags & Pattern.COMMENTS) != 0)
			options.append('x');
		return options.toString();
	}
}
