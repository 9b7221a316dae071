package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.utils.connman.ConnectionInfo;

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

	/**
	 * The problems of a MongoDB database name: empty, too long, or holding one of {@code /\. "$*<>:|?}.
	 */
	public static List<String> validateDatabaseName(String name) {
		List<String> problems = new ArrayList<>();
		if (name == null || name.isEmpty()) {
			problems.add("The database name is empty.");
		} else {
			if (name.length() > 63) {
				problems.add("The database name '" + name + "' is longer than 63 characters.");
			}
			if (name.matches(".*[/\\\\. \"$*<>:|?\\x00].*")) {
				problems.add("The database name '" + name + "' holds a character that is not allowed (/\\. \"$*<>:|?).");
			}
		}
		return problems;
	}

	/**
	 * The problems of a MongoDB collection name: empty, holding '$' or a null character, or starting with "system.".
	 */
	public static List<String> validateCollectionName(String name) {
		List<String> problems = new ArrayList<>();
		if (name == null || name.isEmpty()) {
			problems.add("The collection name is empty.");
		} else if (name.contains("$") || name.contains("\0") || name.startsWith("system.")) {
			problems.add("The collection name '" + name + "' is not allowed ('$', a null character or \"system.\").");
		}
		return problems;
	}

	/**
	 * An error when the collection does not exist on the connection; none when it does, there is no connection or
	 * the database name is invalid.
	 */
	public static Optional<String> validateNamespace(ConnectionInfo connection, String database, String collection) {
		if (connection == null || collection == null || !validateDatabaseName(database).isEmpty()) {
			return Optional.empty();
		}
		for (String name : connection.getDatabase(database).listCollectionNames()) {
			if (name.equals(collection)) {
				return Optional.empty();
			}
		}
		return Optional.of("The collection " + database + "." + collection + " does not exist.");
	}
}
