package t3.utils.mongo;

import t3.utils.document.DocumentNode;
import t3.utils.shell.DocumentBuilder;

/**
 * The document model as BSON.
 */
public class BsonConverter {

	public static Object toBson(DocumentNode node) {
		return DocumentBuilder.toDocument(node);
	}
}
