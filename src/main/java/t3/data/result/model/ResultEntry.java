package t3.data.result.model;

import org.bson.Document;

/**
 * A document's previous state and its actual one (null when there is none).
 */
public class ResultEntry {

	final Document previous;
	final Document actual;

	public ResultEntry(Document previous, Document actual) {
		this.previous = previous;
		this.actual = actual;
	}
}
