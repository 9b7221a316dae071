/*
 * Keeps the shown documents as ValueNode trees keyed by document id, and turns values the driver
 * read into DocumentModel trees: documents become objects of fields, lists become arrays with
 * elements named by index, and any other value gets a FieldType chosen from its Java class.
 * revertDocument finds a tree by the model's id, resets it and has the subclass redraw it.
 */
package t3.desktop.views.panels;

import com.mongodb.DBRef;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BsonNull;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.connman.ConnectionInfo;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentObject;
import t3.utils.document.FieldType;
import t3.utils.swt.tabs.ConnectionTab;
import utils.docsview.ValueNode;

/**
 * A tab that shows documents as trees of typed fields.
 */
public abstract class DocumentsPanelBase extends ConnectionTab {

	/** The documents shown, by {@link ValueNode#getId()}, those without an _id by their position. */
	protected final Map<String, ValueNode> documents = new LinkedHashMap<>();

	protected DocumentsPanelBase(Composite parent, ConnectionInfo connectionInfo) {
		super(parent, SWT.NONE, connectionInfo);
	}

	/**
	 * Shows the document again as the server last sent it, after a change that failed.
	 */
	public void revertDocument(DocumentModel document) {
		// A model whose id has no shown tree is ignored.
		ValueNode root = documents.get(document.getId());
		if (root != null) {
			root.reset();
			refreshDocument(root);
		}
	}

	protected abstract void refreshDocument(ValueNode root);

	/**
	 * The model of a value the driver read: documents become objects, lists arrays of models named by index.
	 */
	public static DocumentModel toModel(String name, Object value) {
		if (value instanceof Document document) {
			DocumentObject object = new DocumentObject(name);
			// Recursion converts nested documents and lists at any depth, in the document's field
			// order.
			document.forEach((key, field) -> object.add(toModel(key, field)));
			return object;
		}
		if (value instanceof List<?> list) {
			List<DocumentModel> elements = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				// Example: the list [5, "a"] gives element "0" typed NUMBER_INT and element "1"
				// typed STRING.
				elements.add(toModel(Integer.toString(i), list.get(i)));
			}
			return new DocumentModel(name, FieldType.ARRAY, elements);
		}
		return new DocumentModel(name, typeOf(value), value);
	}

	private static FieldType typeOf(Object value) {
		// Java null and BsonNull both map to NULL.
		if (value == null || value instanceof BsonNull)
			return FieldType.NULL;
		// CodeWithScope extends Code, so it is tested before the table, where it would match CODE.
		if (value instanceof CodeWithScope)
			return FieldType.CODE_WITH_SCOPE;
		// Both BsonRegularExpression and java.util.regex.Pattern values count as REGEX.
		Object[][] types = { { Double.class, FieldType.DOUBLE }, { Boolean.class, FieldType.BOOLEAN },
				{ Date.class, FieldType.DATE }, { BsonRegularExpression.class, FieldType.REGEX }, { Pattern.class, FieldType.REGEX },
				{ BsonTimestamp.class, FieldType.TIMESTAMP }, { Code.class, FieldType.CODE }, { Integer.class, FieldType.NUMBER_INT },
				{ Long.class, FieldType.NUMBER_LONG }, { Decimal128.class, FieldType.NUMBER_DECIMAL },
				{ ObjectId.class, FieldType.OBJECT_ID }, { Binary.class, FieldType.BINARY }, { DBRef.class, FieldType.DBREF },
				{ MinKey.class, FieldType.MIN_KEY }, { MaxKey.class, FieldType.MAX_KEY },
				{ BsonUndefined.class, FieldType.UNDEFINED }, { Symbol.class, FieldType.SYMBOL } };
		// The first matching row wins, and isInstance also matches subclasses.
		for (Object[] type : types) {
			if (((Class<?>) type[0]).isInstance(value))
				return (FieldType) type[1];
		}
		// Any value of a class not listed, such as a String, is typed STRING.
		return FieldType.STRING;
	}
}
