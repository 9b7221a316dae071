package t3.core.history;

import java.util.List;

import t3.core.history.entry.deleted.HistoryEntry;

/**
 * The deleted-document entries of a Collection History, read in batches.
 */
public interface RemoteCursor extends AutoCloseable {

	boolean hasNext();

	List<HistoryEntry> nextBatch(int max);

	@Override
	void close();
}
