/*
 * Detects macOS or Windows from the os.name property, ignoring case; a missing property counts as
 * neither.
 */
package t3.utils;

/**
 * Facts about the operating system.
 */
public class OsUtils {

	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
