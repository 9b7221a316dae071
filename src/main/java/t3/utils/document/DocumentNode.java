/*
 * Builds a document model from a BSON Document. Each entry becomes a child of an unnamed root
 * object: nested Documents become DocumentObjects, lists become ARRAY models with children named
 * by index, and other values get a FieldType from their Java class. getIdString renders the _id
 * field in shell style.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * The root object of a parsed document, or of a document read from the server.
 */
public class DocumentNode extends DocumentObject {

	public DocumentNode() {
		super("");
	}

	public DocumentNode(Document document) {
		this();
		for (Map.Entry<String, Object> e : document.entrySet()) {
			add(toModel(e.getKey(), e.getValue()));
		}
	}

	/** The _id as the shell writes it, e.g. ObjectId("...") or 42; "null" when there is none. */
	public String getIdString() {
		DocumentModel id = getField("_id");
		// An embedded _id object is turned back into a BSON Document through DocumentBuilder, so
		// toJson can render it.
		Object value = id == null ? null : id instanceof DocumentObject o ? t3.utils.shell.DocumentBuilder.toDocument(o) : id.getValue();
		if (value instanceof ObjectId oid) {
			return "ObjectId(\"" + oid.toHexString() + "\")";
		}
		String json = new Document("v", value).toJson();
		// Wraps the value as {"v": value}, serializes it and keeps the trimmed text between the
		// first colon and the last brace. For example, {"v": 42} gives 42, and a missing _id gives
		// null.
		return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
	}

	private static DocumentModel toModel(String name, Object value) {
		if (value instanceof Document) {
			DocumentObject object = new DocumentObject(name);
			((Document) value).forEach((k, v) -> object.add(toModel(k, v)));
			return object;
		}
		if (value instanceof List) {
			List<DocumentModel> elements = new ArrayList<>();
			for (Object element : (List<?>) value) {
				// Each element is named by the list size before its add, so the names run 0, 1, 2
				// and so on.
				elements.add(toModel(String.valueOf(elements.size()), element));
			}
			return new DocumentModel(name, FieldType.ARRAY, elements);
		}
		// Any other class is typed OBJECT but stays a plain DocumentModel, so getField on it
		// returns null.
		FieldType type = value == null ? FieldType.NULL : value instanceof String ? FieldType.STRING
				: value instanceof Integer ? FieldType.NUMBER_INT : value instanceof Long ? FieldType.NUMBER_LONG
				: value instanceof Double ? FieldType.DOUBLE : value instanceof Boolean ? FieldType.BOOLEAN
				: value instanceof Date ? FieldType.DATE : value instanceof ObjectId ? FieldType.OBJECT_ID
				: value instanceof Decimal128 ? FieldType.NUMBER_DECIMAL : value instanceof Binary ? FieldType.BINARY
				: FieldType.OBJECT;
		return new DocumentModel(name, type, value);
	}
}
