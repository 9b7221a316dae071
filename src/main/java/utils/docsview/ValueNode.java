package utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.desktop.views.panels.DocumentsPanelBase;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentObject;
import t3.utils.document.FieldType;

/**
 * A row of the collection view: a document, or a field or array element inside one.
 */
public class ValueNode {

	private final ValueNode parent;
	private DocumentModel model;
	/** The document as the server last sent it; roots only. */
	private Document document;
	private List<ValueNode> children;

	ValueNode(ValueNode parent, DocumentModel model) {
		this.parent = parent;
		this.model = model;
	}

	ValueNode(Document document) {
		this(null, null);
		setDocument(document);
		reset();
	}

	public DocumentModel getModel() {
		return model;
	}

	public ValueNode getParent() {
		return parent;
	}

	public ValueNode getRoot() {
		return parent == null ? this : parent.getRoot();
	}

	public boolean isRoot() {
		return parent == null;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	/**
	 * The key that tells the document apart from the others of the view.
	 */
	public String getId() {
		return idOf(getRoot().document.get("_id"));
	}

	public static String idOf(Object id) {
		return new Document("_id", id).toJson();
	}

	/**
	 * Shows another model of the document.
	 */
	public void setModel(DocumentModel model) {
		this.model = model;
		children = null;
	}

	/**
	 * Shows the document as the server last sent it.
	 */
	public void reset() {
		setModel(DocumentsPanelBase.toModel("", document));
	}

	/**
	 * The field's path from the document, as $set takes it: "a.0.b".
	 */
	public String getPath() {
		return parent.isRoot() ? model.getName() : parent.getPath() + "." + model.getName();
	}

	public List<ValueNode> getChildren() {
		if (children == null) {
			children = new ArrayList<>();
			if (model instanceof DocumentObject object) {
				object.getFields().forEach(field -> children.add(new ValueNode(this, field)));
			} else if (model.getType() == FieldType.ARRAY) {
				((List<?>) model.getValue()).forEach(element -> children.add(new ValueNode(this, (DocumentModel) element)));
			}
		}
		return children;
	}
}
