/*
 * Converts a document-model object into a BSON Document by recursion: object fields become nested
 * Documents, array fields become lists of converted elements, and other fields keep their raw
 * value.
 */
package t3.utils.shell;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentObject;
import t3.utils.document.FieldType;

/**
 * Turns a node of the document model into a BSON document.
 */
public class DocumentBuilder {

	public static Document toDocument(DocumentObject object) {
		Document document = new Document();
		for (DocumentModel field : object.getFields()) {
			// append keeps field order; a repeated name replaces the earlier value.
			document.append(field.getName(), toValue(field));
		}
		return document;
	}

	private static Object toValue(DocumentModel model) {
		if (model instanceof DocumentObject) {
			return toDocument((DocumentObject) model);
		}
		if (model.getType() == FieldType.ARRAY) {
			List<Object> values = new ArrayList<>();
			for (Object element : (List<?>) model.getValue()) {
				// Each array element must be a DocumentModel, or the cast throws.
				values.add(toValue((DocumentModel) element));
			}
			return values;
		}
		return model.getValue();
	}
}
