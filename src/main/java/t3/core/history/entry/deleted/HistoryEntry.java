package t3.core.history.entry.deleted;

import org.bson.Document;

/**
 * A deleted document as the Collection History keeps it.
 */
public class HistoryEntry {

	private final Document document;

	public HistoryEntry(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
