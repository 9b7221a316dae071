package t3.utils;

import java.util.List;

/**
 * Names that must not repeat among their siblings.
 */
public class NameUtils {

	/**
	 * The name itself when no taken name equals it, else the name with the first free " (N)", N from 2.
	 */
	public static String makeUnique(String name, List<String> taken) {
		String unique = name;
		for (int i = 2; taken.contains(unique); i++) {
			unique = name + " (" + i + ")";
		}
		return unique;
	}
}
