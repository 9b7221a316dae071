package t3.core.convert.bson;

import org.bson.Document;

/**
 * A document's states before and after a change.
 */
public class DocumentPair {

	public final Document before;
	public final Document after;

	public DocumentPair(Document before, Document after) {
		this.before = before;
		this.after = after;
	}
}
