package t3.core.history;

import java.util.List;

import t3.core.history.entry.updated.UpdateEntry;

/**
 * The update entries of a Collection History, read in batches.
 */
public interface RemoteUpdateCursor extends AutoCloseable {

	boolean hasNext();

	List<UpdateEntry> nextBatch(int max);

	@Override
	void close();
}
