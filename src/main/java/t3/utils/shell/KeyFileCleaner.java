package t3.utils.shell;

import java.io.Closeable;

/**
 * Wipes and deletes a temporary key file.
 */
@FunctionalInterface
public interface KeyFileCleaner extends Closeable {
}
