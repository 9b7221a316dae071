package t3.utils.swt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.OsUtils;

/**
 * Shows a file in the platform's file manager: Finder on macOS, File Explorer on Windows, else the folder that
 * holds it through xdg-open.
 */
public class FileRevealer {

	/**
	 * An action that reveals the file.
	 *
	 * @throws NoSuchFileException when there is no such file
	 */
	public static Runnable revealAction(Path path) throws Exception {
		if (!Files.exists(path)) {
			throw new NoSuchFileException(path.toString());
		}
		Path file = path.toAbsolutePath();
		List<String> command = OsUtils.isMac() ? List.of("open", "-R", file.toString())
				: OsUtils.isWindows() ? List.of("explorer", "/select," + file)
				: List.of("xdg-open", (Files.isDirectory(file) ? file : file.getParent()).toString());
		return () -> {
			try {
				new ProcessBuilder(command).inheritIO().start();
			} catch (IOException e) {
				Logger.warn(e, "Could not reveal {}", file);
			}
		};
	}
}
