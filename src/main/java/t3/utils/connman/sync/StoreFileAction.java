package t3.utils.connman.sync;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import t3.utils.connman.TreeElement;

/**
 * A change to a store's connections file.
 */
@FunctionalInterface
interface StoreFileAction {
	void execute(ConnectionContentHelper contentHelper, Path storeFile, List<TreeElement> elements) throws IOException;
}
