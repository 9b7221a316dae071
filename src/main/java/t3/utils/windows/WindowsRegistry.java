/*
 * Runs the reg command to read one named value under the current user's key for the product; on
 * any other system it returns null at once.
 */
package t3.utils.windows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.pmw.tinylog.Logger;

import t3.utils.Diagnostics;
import t3.utils.OsUtils;

/**
 * Reads the program's values from the Windows registry (HKEY_CURRENT_USER\Software\<product>);
 * elsewhere there is none.
 */
public class WindowsRegistry {

	public static String readValue(String name) {
		if (!OsUtils.isWindows()) {
			return null;
		}
		String key = "HKCU\\Software\\" + Diagnostics.getProductName();
		try {
			// Errors are merged into the output, which is read in full before waitFor. A missing
			// value ends with a non-zero exit and gives null.
			Process process = new ProcessBuilder("reg", "query", key, "/v", name).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (process.waitFor() != 0) {
				return null;
			}
			for (String line : output.split("\\R")) {
				// A result line reads name, type, data; the limit of 3 keeps spaces inside the
				// data, so a value with spaces comes back whole.
				String[] parts = line.trim().split("\\s+", 3);
				if (parts.length == 3 && parts[0].equals(name)) {
					return parts[2];
				}
			}
		} catch (IOException e) {
			Logger.error(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}
}
