package t3.utils.document;

import org.bson.Document;

/**
 * A document read from the server.
 */
public class DocumentNode {

	private final Document document;

	public DocumentNode(Document document) {
		this.document = document;
	}

	/**
	 * The field's value as the server sent it, or null.
	 */
	public Object get(String field) {
		return document.get(field);
	}
}
