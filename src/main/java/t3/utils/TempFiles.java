package t3.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.pmw.tinylog.Logger;

/**
 * The program's folder for temporary files.
 */
public class TempFiles {
  /** The path of the named file in the temporary folder, or null when the folder can't be made. */
  public static Path resolveFile(String name) {
    try {
      Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "nimbusdesk");
      Files.createDirectories(dir);
      return dir.resolve(name);
    } catch (IOException e) {
      Logger.warn(e, "No temporary folder");
      return null;
    }
  }
}
