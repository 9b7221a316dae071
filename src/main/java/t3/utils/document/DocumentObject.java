package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * An object of the document model: its value is the list of its fields, in order.
 */
public class DocumentObject extends DocumentModel {

	public DocumentObject(String name) {
		super(name, FieldType.OBJECT, new ArrayList<DocumentModel>());
	}

	@SuppressWarnings("unchecked")
	public List<DocumentModel> getFields() {
		return (List<DocumentModel>) getValue();
	}

	@Override
	public DocumentModel getField(String name) {
		for (DocumentModel field : getFields()) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	public void add(DocumentModel field) {
		getFields().add(field);
	}
}
