package t3.core.convert.bson;

import org.bson.Document;

import t3.core.history.entry.deleted.HistoryEntry;

/**
 * The stored document of a deleted-document entry.
 */
public final class HistoryDocumentMapper {

	private HistoryDocumentMapper() {
	}

	public static Document toDocument(HistoryEntry entry) {
		return entry.getDocument();
	}
}
