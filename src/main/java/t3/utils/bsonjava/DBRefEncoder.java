/*
 * Renders a DBRef or a BsonDbPointer as a Document built with chained append calls for $db, $ref
 * and $id. The id goes through the registry, so its own encoder writes it and adds any imports it
 * needs.
 */
package t3.utils.bsonjava;

import com.mongodb.DBRef;

import org.bson.BsonDbPointer;
import org.pmw.tinylog.Logger;

import t3.utils.SerializeContext;
import t3.utils.javacode.NestedSerializer;
import t3.utils.serial.text.encode.SerializerRegistry;

class DBRefEncoder extends NestedSerializer{
	final BsonJavaSerializer owner;
	
	/**
	 * Constructs a new DBRefEncoder.
	 * 
	 * @param owner the serializer that collects imports and quotes strings.
	 * @param parent the parent SerializerRegistry to look-up child serializers from.
	 */
	public DBRefEncoder(BsonJavaSerializer owner, SerializerRegistry parent) {
		super(owner, parent);
		
		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		// A database name that stays null means the $db append is left out.
		String databaseName = null;
		String collectionName;
		Object id;
		
		if (object instanceof DBRef) {
			collectionName = ((DBRef) object).getCollectionName();
			id = ((DBRef) object).getId();
			databaseName = ((DBRef) object).getDatabaseName();
		} else if (object instanceof BsonDbPointer) {
			String namespace = ((BsonDbPointer) object).getNamespace();
			
			// The namespace is split at its first dot, so "shop.orders.archive" gives database
			// "shop" and collection "orders.archive". A namespace with no dot becomes the
			// collection name alone, and no database is set.
			if(namespace.contains(".")) {
				databaseName = namespace.substring(0, namespace.indexOf('.'));
				collectionName = namespace.substring(namespace.indexOf('.')+1);
			} else {
				collectionName = namespace;
			}
			
			id = ((BsonDbPointer) object).getId();
		} else {
			// Any other type is logged and nothing is appended to the text.
			Logger.warn("Invalid DBRef serialization: " + object);

			return;
		}
		
		owner.addImport("org.bson.Document");
		
		// These two indents are undone by the two outdents at the end, and the pairs must stay
		// matched to keep later output aligned.
		indent();
			appendText(text, "new Document()");
			indent();
				if(databaseName != null) {
					owner.newline(text);
					appendText(text, ".append(\"$db\", " + owner.quote(databaseName) + ")");
				}

				owner.newline(text);
				appendText(text, ".append(\"$ref\", " + owner.quote(collectionName) + ")");
	
				owner.newline(text);
				appendText(text, ".append(\"$id\", ");

				writeValue(id, text, context);

				appendText(text, ")");
			outdent();
		outdent();
	}
}
