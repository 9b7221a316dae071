package t3.utils.mongo.execution;

import t3.utils.ArgumentFormatter;

/**
 * Names of the files and folders that jobs write.
 */
public class PathUtils {

	/**
	 * One folder name of the connection's name and the given name, for example "local_1-test"; characters that a
	 * file name may not hold become '_'.
	 */
	public static String buildFolderName(String name, String connectionName) {
		return ArgumentFormatter.sanitize(connectionName + "_" + name, "_");
	}

	/**
	 * The name in double quotes, inner double quotes doubled.
	 */
	public static String quoteIdentifier(String text) {
		return '"' + text.replace("\"", "\"\"") + '"';
	}
}
